/*
 * Stand-in for MuPDF's com.artifex.mupdfdemo.MuPDFCore (native, not served on Maven Central): a
 * PDF document opened for drawing its pages into bitmaps. Only the members the app calls. It hands
 * on to Apache PDFBox: the file is read into memory (no file stays open), onDestroy closes the
 * document, page sizes are in PDF points of the page as shown (crop box, rotation applied), and a
 * page is drawn by PDFBox's renderer on a white java.awt image whose pixels are copied into the
 * bitmap. A document that needs a password opens once authenticatePassword is given the right one;
 * until then, the page calls throw IllegalStateException.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MuPDFCore {

	/**
	 * MuPDF lets a caller abort a drawing in progress through its cookie; PDFBox's drawing cannot be
	 * aborted, so the stand-in's cookie carries nothing.
	 */
	public class Cookie {
	}

	private final byte[] fileContent;
	private PDDocument document;
	private PDFRenderer renderer;

	public MuPDFCore(Context context, String filename) throws Exception {
		fileContent = Files.readAllBytes(Paths.get(filename));
		try {
			open(PDDocument.load(fileContent));
		} catch (InvalidPasswordException e) {
			// stays locked until authenticatePassword opens it
		}
	}

	public boolean needsPassword() {
		return document == null;
	}

	public boolean authenticatePassword(String password) {
		try {
			open(PDDocument.load(fileContent, password));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public int countPages() {
		return openDocument().getNumberOfPages();
	}

	public PointF getPageSize(int page) {
		PDPage pdPage = openDocument().getPage(page);
		PDRectangle cropBox = pdPage.getCropBox();
		if (pdPage.getRotation() % 180 != 0) {
			return new PointF(cropBox.getHeight(), cropBox.getWidth());
		}
		return new PointF(cropBox.getWidth(), cropBox.getHeight());
	}

	/**
	 * Draws the page scaled to pageW x pageH and copies the patch at (patchX, patchY) of size
	 * patchW x patchH into the bitmap's top left corner.
	 */
	public void drawPage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, Cookie cookie) throws IOException {
		PointF pageSize = getPageSize(page);
		BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setBackground(Color.WHITE);
		graphics.clearRect(0, 0, patchW, patchH);
		graphics.translate(-patchX, -patchY);
		renderer.renderPageToGraphics(page, graphics, pageW / pageSize.x, pageH / pageSize.y);
		graphics.dispose();
		int[] pixels = image.getRGB(0, 0, patchW, patchH, null, 0, patchW);
		bm.setPixels(pixels, 0, patchW, 0, 0, patchW, patchH);
	}

	public void onDestroy() {
		try {
			if (document != null) {
				document.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		document = null;
	}

	private void open(PDDocument openedDocument) {
		document = openedDocument;
		renderer = new PDFRenderer(openedDocument);
	}

	private PDDocument openDocument() {
		if (document == null) {
			throw new IllegalStateException("The document needs a password");
		}
		return document;
	}
}
