package com.lanvevan.create.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Gson adapter that treats dates as long: a Date is written as its epoch milliseconds. It reads
 * epoch milliseconds, as a number or a string of digits, and also the server's text form
 * yyyy-MM-dd'T'HH:mm:ss, which a trailing Z marks as UTC (local time otherwise).
 */
public class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date>
{
	@Override
	public JsonElement serialize(Date date, Type typeOfSrc, JsonSerializationContext context)
	{
		return new JsonPrimitive(date.getTime());
	}

	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
	{
		JsonPrimitive primitive = json.getAsJsonPrimitive();
		if (primitive.isNumber())
			return new Date(primitive.getAsLong());

		String dateString = primitive.getAsString();
		try
		{
			return new Date(Long.parseLong(dateString));
		}
		catch (NumberFormatException e)
		{
			// not epoch milliseconds: read it as the server's text form below
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		if (dateString.endsWith("Z"))
		{
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			dateString = dateString.substring(0, dateString.length() - 1);
		}
		try
		{
			return dateFormat.parse(dateString);
		}
		catch (ParseException e)
		{
			throw new JsonParseException("Unparseable date: " + primitive.getAsString(), e);
		}
	}
}
