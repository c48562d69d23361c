package com.lanvevan.present.dto.shared;

/**
 * this event tells player that pdf is finished
 * it is just a dummy object
 */
public class EventPdfEnd extends Event{

}
