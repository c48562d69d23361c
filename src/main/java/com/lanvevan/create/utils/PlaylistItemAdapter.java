package com.lanvevan.create.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lanvevan.create.dto.PlaylistItemDTOParcelable;
import com.lanvevan.create.dto.Presentationv2;

import java.lang.reflect.Type;

/**
 * Gson adapter for the items of a playlist sent to the server. An item is written as its order
 * and the uuid of its recording only ({"itemOrder":n,"presentation":{"uuid":"…"}}), since items
 * added on the device know nothing else of the recording. Items read back get the whole
 * presentation the server sends.
 */
public class PlaylistItemAdapter implements JsonSerializer<PlaylistItemDTOParcelable>, JsonDeserializer<PlaylistItemDTOParcelable>
{
	@Override
	public JsonElement serialize(PlaylistItemDTOParcelable item, Type typeOfSrc, JsonSerializationContext context)
	{
		JsonObject itemJson = new JsonObject();
		itemJson.addProperty("itemOrder", item.getItemOrder());
		JsonObject presentationJson = new JsonObject();
		presentationJson.addProperty("uuid", item.getPresentation().getUuid());
		itemJson.add("presentation", presentationJson);
		return itemJson;
	}

	@Override
	public PlaylistItemDTOParcelable deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
	{
		JsonObject itemJson = json.getAsJsonObject();
		PlaylistItemDTOParcelable item = new PlaylistItemDTOParcelable();
		item.setItemOrder((Integer) context.deserialize(itemJson.get("itemOrder"), Integer.class));
		item.setPresentation((Presentationv2) context.deserialize(itemJson.get("presentation"), Presentationv2.class));
		return item;
	}
}
