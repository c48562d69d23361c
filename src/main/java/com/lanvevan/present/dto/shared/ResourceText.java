/*
 * Adds no fields; only its type name tells it apart from other resources.
 */
package com.lanvevan.present.dto.shared;

public class ResourceText extends Resource {

}
