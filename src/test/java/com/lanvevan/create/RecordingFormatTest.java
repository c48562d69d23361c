/*
 * Builds a Recording holding one default instance of every Event and Resource subtype listed in
 * their JsonSubTypes annotations, plus a pen stroke and a text with real values. It saves the
 * recording through JSONGeneratorForDrawing under recording id 7 and decodes the written
 * events.json with JsonizerImpl. The checks are that each event and resource returns at the same
 * index with the same class, that a nested point value survives, and that re-encoding the loaded
 * recording gives exactly the saved text.
 */
package com.lanvevan.create;

import static org.junit.Assert.assertEquals;

import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.utils.JSONGeneratorForDrawing;
import com.lanvevan.present.dto.server.JsonizerImpl;
import com.lanvevan.present.dto.shared.Event;
import com.lanvevan.present.dto.shared.EventCreateText;
import com.lanvevan.present.dto.shared.EventPenDraw;
import com.lanvevan.present.dto.shared.Recording;
import com.lanvevan.present.dto.shared.Resource;
import com.lanvevan.present.dto.shared.ResourceImage;
import com.lanvevan.present.dto.shared.SequencePen;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.annotate.JsonSubTypes;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;

/**
 * events.json as saving writes it and start-up and replay read it back: every event and resource
 * type keeps its class and its values.
 */
public class RecordingFormatTest extends AppTestSupport {

	@Test
	public void everyEventAndResourceTypeSurvivesSaveAndLoad() throws Exception {
		Recording recording = new Recording();
		recording.setTitle("Round trip");
		recording.setWidth(1024);
		recording.setHeight(768);
		recording.setDuration(60000L);
		// Reading the subtypes from the annotation covers a newly registered type without changing
		// this test; each subtype needs a public no-argument constructor for newInstance.
		for (JsonSubTypes.Type type : Event.class.getAnnotation(JsonSubTypes.class).value()) {
			Event event = (Event) type.value().newInstance();
			// Ids follow list position and start times are 100 ms apart, so the third event gets
			// id 2 and start time 200.
			event.setId(recording.getEvents().size());
			event.setStartTime(100L * event.getId());
			recording.getEvents().add(event);
		}
		for (JsonSubTypes.Type type : Resource.class.getAnnotation(JsonSubTypes.class).value()) {
			Resource resource = (Resource) type.value().newInstance();
			resource.setId(recording.getResources().size());
			resource.setPageID(1);
			recording.getResources().add(resource);
		}
		EventPenDraw pen = new EventPenDraw();
		SequencePen point = new SequencePen();
		point.setX(10f);
		point.setY(20f);
		point.setT(1000L);
		pen.setSequence(Arrays.asList(point));
		pen.setStrokeColor(-16777216);
		pen.setStrokeWeight(8.0);
		recording.getEvents().add(pen);
		EventCreateText text = new EventCreateText();
		text.setText("x = 2");
		text.setFontType("Verdana");
		recording.getEvents().add(text);
		((ResourceImage) recording.getResources().get(0)).setFilename("img0.png");

		// The first listed Resource subtype must be ResourceImage for this cast to hold. Id 7
		// names the directory under PATH_TO_SAVED_RECS that the file is read back from.
		new JSONGeneratorForDrawing().generateJSONForDrawing(recording, 7, false);
		String saved = FileUtils.readFileToString(
				new File(GlobalConstants.PATH_TO_SAVED_RECS + "/7/JSON/events.json"), "UTF-8");
		Recording loaded = new JsonizerImpl().decodeRecording(saved);

		assertEquals(recording.getEvents().size(), loaded.getEvents().size());
		for (int i = 0; i < recording.getEvents().size(); i++) {
			assertEquals(recording.getEvents().get(i).getClass(), loaded.getEvents().get(i).getClass());
		}
		for (int i = 0; i < recording.getResources().size(); i++) {
			assertEquals(recording.getResources().get(i).getClass(), loaded.getResources().get(i).getClass());
		}
		// Index 22 is the pen appended after the one-per-subtype events, so this index moves
		// whenever an Event subtype is added or removed.
		assertEquals(20f, ((EventPenDraw) loaded.getEvents().get(22)).getSequence().get(0).getY(), 0);
		// Text equality with a second encoding shows that nothing was dropped, reordered or
		// reformatted on the way through.
		assertEquals(saved, new JsonizerImpl().encodeRecording(loaded));
	}
}
