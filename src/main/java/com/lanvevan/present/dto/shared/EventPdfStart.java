package com.lanvevan.present.dto.shared;

/**
 * this event tells player that pdf will start
 * it is just a dummy object
 */
public class EventPdfStart extends Event{

}
