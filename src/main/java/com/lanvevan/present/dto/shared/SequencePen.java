/*
 * Adds nothing to Sequence; the entry type used by pen draw and erase events.
 */
package com.lanvevan.present.dto.shared;

public class SequencePen extends Sequence{

}
