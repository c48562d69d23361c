/*
 * Background service that renders a PDF into PNG images at the drawing board's height and reports
 * the outcome to the caller. onHandleIntent reads the document path, recording folder, board size,
 * optional password and a Messenger from the intent extras. getPDFpages draws each page into the
 * documentImages folder under the recording folder, and whatToDoNext sends one Message with the
 * result. isConversionSuccess is set to true for each intent, and any rendering failure clears it.
 * A document over 15 pages is not rendered; its page count is reported instead.
 */
package com.lanvevan.create.services;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.artifex.mupdfdemo.MuPDFCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ConvertDocumentToImages extends IntentService {
	HttpResponse response = null;
	private HttpPost httpost;
	String pathToDocument = null;
	String dirPathToRecording = null;
	private Messenger convertDocToImagesMessenger;
	/**
	 * Boxed so whatToDoNext can put it straight into Message.obj.
	 */
	private Boolean isConversionSuccess = false;
	public static final String URI = "https://server.example/ws/converter";
	public static final String DOCFIELDNAME = "file";
	public static final String PDF_IMAGE_EXT = ".png";
	private boolean stopPublsihing = false;
	/**
	 * Stays 0 unless the document exceeds 15 pages, in which case getPDFpages stores the page
	 * count here for arg1.
	 */
	private int numberOfPages = 0;
	/**
	 * Sent as arg2; starts at -1 and is set to 1 in the upload error handlers.
	 */
	private int errorMsg = -1;
	/**
	 * Bundle keys for the caller's extras; a missing int extra reads as 0.
	 */
	public static final String BAORD_WIDTH = "board_width";
	public static final String BAORD_HEIGHT = "board_height";
	public static final String PDF_PASSWORD = "pdf_password";
	private int drawingBoardWidth = 0;
	private int drawingBoardHeight = 0;
	private String pdfPassword = null;
	
	public ConvertDocumentToImages() {
		super("ConvertDocumentToImages");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		pdfPassword = null;
		Bundle bundle = intent.getExtras();
		pathToDocument = bundle.getString("PATH_TO_DOC");
		dirPathToRecording = bundle.getString("PATH_TO_REC");
		drawingBoardWidth = bundle.getInt(BAORD_WIDTH);
		drawingBoardHeight = bundle.getInt(BAORD_HEIGHT);
		pdfPassword = bundle.getString(PDF_PASSWORD);
		convertDocToImagesMessenger = (Messenger) bundle.getParcelable("CONVERT_DOC_TO_IMAGES_MESSENGER");
		// Set again for each intent so an earlier document's failure is not reported for this one.
		isConversionSuccess = true;
		getPDFpages(pathToDocument);
		// Runs whether rendering worked or not, because getPDFpages catches its own exceptions.
		whatToDoNext();
	}
	
	/**
	 * Raises the stop flag and aborts an HTTP post that was created but has no response yet.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopPublsihing = true;
		if(!(httpost ==null )){
			if(response==null){
				httpost.abort();
			}
		}
	}
	
	private HttpResponse uploadDocToServer(){
		String filePath = pathToDocument;
		  File file = new File(filePath);

		    httpost = new HttpPost(URI);
		    FileBody fileBody = new FileBody(file);
	        MultipartEntity multipartEntity = new MultipartEntity();
	        multipartEntity.addPart(DOCFIELDNAME, fileBody);
	        httpost.setEntity(multipartEntity);
	        HttpParams httpParameters = new BasicHttpParams();
	        final int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			final int timeoutSocket = 1800000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			try {
				if (!stopPublsihing){
					response = httpclient.execute(httpost);
				}
			} catch(SocketTimeoutException e){
				isConversionSuccess = false;
				errorMsg = 1;
				Log.e("CONVERT DOC TO IMAGES", "Can't upload doc due to SocketTimeoutException", e.getCause());
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				isConversionSuccess = false;
				errorMsg = 1;
				Log.e("CONVERT DOC TO IMAGES", "Can't upload doc due to ConnectTimeoutException", e.getCause());
				e.printStackTrace();
			} catch(ClientProtocolException e) {
				isConversionSuccess = false;
				errorMsg = 1;
				Log.e("CONVERT DOC TO IMAGES", "Can't upload doc due to ClientProtocolException", e.getCause());
				e.printStackTrace();
			}catch (IOException e) {
				isConversionSuccess = false;
				errorMsg = 1;
				Log.e("CONVERT DOC TO IMAGES", "Can't upload doc due to IOException", e.getCause());
				e.printStackTrace();
			} 
			return response;
	}

	private void saveImagesToRecordingResourcesFolder(HttpResponse response){
		ZipInputStream zipInputStream = null;
	      
			try {
				InputStream inputStream = response.getEntity().getContent();
		         zipInputStream = new ZipInputStream(inputStream);
		        ZipEntry ze = null;
		        while ((ze = zipInputStream.getNextEntry()) != null) {
		            ByteArrayOutputStream baos = new ByteArrayOutputStream();
		            byte[] buffer = new byte[1024];
		            int count;
		            while ((count = zipInputStream.read(buffer)) != -1) {
		                baos.write(buffer, 0, count);
		            }
		            String filename = ze.getName();

		            File imagesDir = new File(dirPathToRecording+"/documentImages");
		            File imageFile = new File(imagesDir, filename);
		            if (!imageFile.getCanonicalPath().startsWith(imagesDir.getCanonicalPath() + File.separator)) {
		                throw new IOException("Zip entry lies outside the images folder: " + filename);
		            }
		            OutputStream os = new FileOutputStream(imageFile);
		            baos.writeTo(os);
		        }

		    } catch (FileNotFoundException e) {
		    	isConversionSuccess = false;
		        e.printStackTrace();
		    } catch (IllegalStateException e) {
		    	isConversionSuccess = false;
		        e.printStackTrace();
		    } catch (IOException e) {
		    	isConversionSuccess = false;
		        e.printStackTrace();
		    } catch (Exception e) {
		    	isConversionSuccess = false;
		    	e.printStackTrace();
		    }finally{
		    	if(zipInputStream != null){
		    		try {
		    		zipInputStream.close();
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    		}
		    	}
		    }
		}
	
	
	/**
	 * Opens the document with MuPDF and renders up to 15 pages at the board height, keeping the
	 * page's aspect ratio, then writes each page as a PNG.
	 */
	private void getPDFpages(String path){
		MuPDFCore muPDFCore = null;
		try{
			muPDFCore = new MuPDFCore(this, path);
			// A password is tried only when the document asks for one and the caller supplied it.
			if(muPDFCore != null && muPDFCore.needsPassword() && pdfPassword != null){
				muPDFCore.authenticatePassword(pdfPassword);
			}
			int totalNoPages = muPDFCore.countPages();
			if(totalNoPages <= 15){
				PointF pageSize = muPDFCore.getPageSize(0);
				int dbHeight = drawingBoardHeight;
				// Width keeps the first page's aspect ratio: a 600 x 800 page on a board 1000 high
				// gives 600 * 1000 / 800 = 750.
				int dbWidth = (int) ((pageSize.x * drawingBoardHeight)/pageSize.y);
				ArrayList<String> imagePATHList = new ArrayList<String>();
				// One bitmap is reused for every page, so each page is compressed to its file
				// before the next draw overwrites it.
				Bitmap pdfPage = Bitmap.createBitmap(dbWidth, dbHeight,
						Bitmap.Config.ARGB_8888);
				for (int i = 0; i < muPDFCore.countPages(); i++) {
					try {
						muPDFCore.drawPage(pdfPage, i,dbWidth, dbHeight,0, 0, dbWidth,dbHeight, muPDFCore.new Cookie());
						// Files are named 0.png, 1.png and so on. The documentImages folder must
						// already exist, or FileOutputStream throws and the conversion stops.
						OutputStream os = new FileOutputStream(	dirPathToRecording + "/documentImages/"	+ i + PDF_IMAGE_EXT);
						try {
							pdfPage.compress(Bitmap.CompressFormat.PNG, 100, os);
						} finally {
							os.close();
						}
					} catch (Exception e) {
						e.getStackTrace().toString();
						e.printStackTrace();
						Log.d("convert to pdf exception",e.getStackTrace().toString());
						isConversionSuccess = false;
						return;
					} catch (Error e) {
						e.getStackTrace().toString();
						e.printStackTrace();
						Log.d("convert to pdf error",
								e.getStackTrace().toString());
						isConversionSuccess = false;
						return;
					}
				}
				isConversionSuccess = true;
			}else{
				// Over 15 pages nothing is rendered, and the count is reported in arg1.
				isConversionSuccess = false;
				numberOfPages = totalNoPages;
			}
		}catch(Exception e){
			isConversionSuccess = false;
			e.printStackTrace();
		}finally{
			// Released on every path, including the early returns inside the page loop.
			if(muPDFCore != null){
				muPDFCore.onDestroy();
			}
		}
		
	}
	  
	/**
	 * Sends what = 10, obj = success flag, arg1 = page count and arg2 = error code. The Messenger
	 * extra must be present, since a null one throws here; a RemoteException is only printed.
	 */
	private void whatToDoNext(){
		Message msg = Message.obtain();
		msg.what = 10;
		msg.obj = isConversionSuccess; 
		msg.arg1 = numberOfPages;
		msg.arg2 = errorMsg;
		try {
			convertDocToImagesMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
