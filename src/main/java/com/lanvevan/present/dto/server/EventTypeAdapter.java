/*
 * Gson adapter that writes an Event with an extra "type" property holding its class's simple name,
 * and reads one back by loading that name from the shared DTO package. The server JsonizerImpl
 * registers it for Event, so values typed as Event pass through here.
 */
package com.lanvevan.present.dto.server;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lanvevan.present.dto.shared.Event;

import java.lang.reflect.Type;

public class EventTypeAdapter implements JsonSerializer<Event>,
		JsonDeserializer<Event>
{
	private static final String PACKAGE = "com.lanvevan.present.dto.shared.";
	private static final String TYPE = "type";

	@Override
	public JsonElement serialize(Event src, Type typeOfSrc,
			JsonSerializationContext context)
	{
		JsonObject retValue = context.serialize(src).getAsJsonObject();
		retValue.addProperty(TYPE, src.getClass().getSimpleName());
		return retValue;

	}

	@Override
	public Event deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException
	{
		JsonObject jsonObject = json.getAsJsonObject();
		// If the type property is absent, prim is null and the next use fails with a
		// NullPointerException, not a JsonParseException.
		JsonPrimitive prim = (JsonPrimitive) jsonObject.getAsJsonPrimitive(TYPE);
		// For example, "EventPenDraw" resolves to com.lanvevan.present.dto.shared.EventPenDraw. Only
		// classes in that package can be named.
		String className = PACKAGE + prim.getAsString();
		Class<?> klass;
		try
		{
			klass = Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
			throw new JsonParseException(e.getMessage());
		}
		// Deserializing with the concrete class rather than Event keeps Gson from calling this
		// adapter again for the same object.
		return (Event) context.deserialize(jsonObject, klass);
	}

}
