/*
 * Declares an empty class that holds no state and defines no behavior.
 */
package com.lanvevan.create.dto;

public class DummyDTO {
}
