/*
 * Gson adapter for Resource that works the same way as EventTypeAdapter. serialize adds a "type"
 * property with the class's simple name, and deserialize loads that name from the shared DTO
 * package and lets Gson fill the concrete class.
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
import com.lanvevan.present.dto.shared.Resource;

import java.lang.reflect.Type;

public class ResourceTypeAdapter implements JsonSerializer<Resource>,
		JsonDeserializer<Resource>
{
	private static final String PACKAGE = "com.lanvevan.present.dto.shared.";
	private static final String TYPE = "type";

	@Override
	public JsonElement serialize(Resource src, Type typeOfSrc, JsonSerializationContext context)
	{
		JsonObject retValue = context.serialize(src).getAsJsonObject();
		retValue.addProperty(TYPE, src.getClass().getSimpleName());
		return retValue;

	}

	@Override
	public Resource deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
	{
		JsonObject jsonObject = json.getAsJsonObject();
		JsonPrimitive prim = (JsonPrimitive) jsonObject.getAsJsonPrimitive(TYPE);
		// For example, "ResourceVideo" resolves to com.lanvevan.present.dto.shared.ResourceVideo;
		// a class outside that package cannot be named.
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
		// Passing the concrete class keeps Gson from routing back into this adapter, which is
		// registered for Resource only.
		return (Resource) context.deserialize(jsonObject, klass);
	}

}
