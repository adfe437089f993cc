/*
 * Saves and loads the ticket list as one serialized object in a single file in the app cache
 * directory. getObject reads what saveObject last wrote.
 */
package bg.api.lima.utils;

import android.content.Context;

import bg.api.lima.classes.Ticket;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class TicketsUtils {

	/**
	 * There is a single fixed file, so each save replaces the whole cached ticket list.
	 */
	private static final String CACHE_FILENAME = "tickets_cache";
	
	private static final String GET_TICKET_API_PATH = "/up/tickets/get/id/";
	private static final String UPLOAD_TICKET_PHOTO_API_PATH = "/up/tickets/upload/ticket_id/";
	
	public static boolean saveObject(ArrayList<Ticket> obj, Context context){
		
		boolean result = true;
		
		File cacheDir = context.getCacheDir();
		File cacheFile = new File(cacheDir, CACHE_FILENAME);
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		
		try {			
			fos = new FileOutputStream(cacheFile);
			out = new ObjectOutputStream(fos);
			
			out.writeObject(obj);
		}
		catch (Exception e) {
			result = false;
        	e.printStackTrace();
        } 
		finally{
			try {
				if (out != null){
					out.close();
				}
				if (fos != null){
					fos.close();
				}
				
				// A failed write deletes the partial file, so a later read finds no file.
				if(result == false){
					cacheFile.delete();
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
        }
		
		return result;
	}
	
	public static List<Ticket> getObject(Context context){
		
		List<Ticket> ticketsList = new ArrayList<Ticket>();
		
		File cacheDir = context.getCacheDir();
		File cacheFile = new File(cacheDir,CACHE_FILENAME);
		FileInputStream fis = null;
		ObjectInputStream in = null;
		
		try {
			fis = new FileInputStream(cacheFile);
			in = new ObjectInputStream(fis);
			
			// Any read or cast failure leaves the empty list, so callers get an empty list, never
			// null.
			ticketsList = (List<Ticket>) in.readObject();
		} 
		catch (Exception e){
			e.getMessage();
			e.printStackTrace();
		}
		finally{
			try {
				if (fis != null){
					fis.close();
				}
				if (in != null){
					in.close();
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
        }
		
		return ticketsList;
	}
}
