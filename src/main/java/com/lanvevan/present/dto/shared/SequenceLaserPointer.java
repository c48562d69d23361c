/*
 * Adds nothing to Sequence; gives laser pointer events their own entry type.
 */
package com.lanvevan.present.dto.shared;

public class SequenceLaserPointer extends Sequence {

}
