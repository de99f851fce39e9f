/*
 * Static helpers that read a whole file into a byte array, write a byte array to a file, and
 * flatten a JSON object's top-level entries into a map of strings. The file helpers report failure
 * through their return value, null or false, instead of throwing. getMapFromJson throws only when
 * the string cannot be parsed as a JSON object; a failure on a single key drops that key.
 */
package com.Zaltero.bookmarket.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

//工具类

public class TerminalUtil {
	
	/**
	 * 通过FileName 获得文件的 ByteArray
	 * @param fileName
	 * @return
	 */
	public static  byte[] getByteArrayFromFile(String fileName){
		      byte[] returnValue = null;
		      try{
		          if(fileName != null && fileName != ""){
		              BufferedInputStream in = new BufferedInputStream(new FileInputStream(fileName));
		              // Reads in 4096-byte chunks; if a read fails, the method returns null,
		              // because returnValue is set only after the loop ends.
		              byte[] temp = new byte[4096]; 
		              ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
		 
		              int size = -1;
		              while((size=in.read(temp))!=-1){
		                  out.write(temp, 0, size);
		              }
		 
		              in.close();
		              returnValue = out.toByteArray();
		              out.close();
		          }
		      }catch(Exception e){
		          e.printStackTrace();
		       }
		      return returnValue;
	}
	
	public static boolean exportFileByByteArray(String fileName,byte[] exportData){
		boolean returnValue = false;
        // Null or empty data returns false without creating or truncating the file.
        if(exportData!=null && exportData.length > 0){
            try{
                DataOutputStream out = new DataOutputStream(new FileOutputStream(fileName));
                out.write(exportData); 
                out.close();
                returnValue = true;
            }catch(Exception ex){
                System.out.println(ex.getMessage());
            }
        }
        return returnValue;
}
	
	/**
	 * 将 json 字符串转化为 Map
	 * @param jsonString
	 * @return
	 * @throws Exception
	 */
	public static Map<String, String> getMapFromJson(String jsonString) throws Exception {
		// Throws a JSONException if the text is not a JSON object.
		JSONObject jsonObject = new JSONObject(jsonString);

		Iterator<String> keyIter = jsonObject.keys();
		 Map<String, String> valueMap = new HashMap<String, String>();

		while (keyIter.hasNext()) {
			String key = keyIter.next();
			try {
				Object tmpObject = jsonObject.get(key);
				System.out.println("tmpObject is " + tmpObject);

				// JSON null values are skipped, so their keys are absent from the map.
				if (tmpObject != null && tmpObject != JSONObject.NULL) {
					String value;
					// These three keys are read as integers, so 12.0 and the string "12" both
					// become "12".
					if(key.equals("src")||key.equals("pressId")||key.equals("productId"))
					{
						value = jsonObject.getInt(key) + "";
					}
					else
					{
						// Other values become their string form; a nested object becomes its JSON
						// text.
						value = String.valueOf(tmpObject);
					}

					System.out.println("one key is " + key + " its value is " + value);
					valueMap.put(key, value);
				}

			} catch (Exception e) {
				// A key that fails to convert is logged and left out, and the loop moves on to the
				// next key.
				e.printStackTrace();
			}
		}
		
		return valueMap;
	}


}
