package com.lanvevan.create.entity;

/**
 * Visibility of a presentation on the server, sent by name. The order matches
 * dto.RecordingVisibility, because the two are mapped by ordinal both ways.
 */
public enum PresentationVisibility {
    PRIVATE,
    UNLISTED,
    PUBLIC
}
