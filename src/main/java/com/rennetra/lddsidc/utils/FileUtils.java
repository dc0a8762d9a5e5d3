/*
 * Expands date placeholders in path templates and writes byte arrays to files through a temporary
 * sibling. formatDatePattern replaces each <pattern> with a date from SimpleDateFormat or the
 * compact month-day code. writeFile stages data in fname.tmp before optionally moving it over
 * fname. Failures are logged through LogQ and reported as false.
 */
package com.rennetra.lddsidc.utils;

import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FileUtils {
	public static String formatDatePattern(String path,int feedTime){
		ArrayList<String> dateFormats = new ArrayList<>();
		int bpos = path.indexOf("<");
		String tmpContent = "";
		while(bpos!=-1){
			// Searches the remaining text for the first ">", so an unclosed "<" returns null; each
			// pattern is recorded and replaced by an empty marker "<>" that is filled in order
			// below.
			int epos = path.indexOf(">");
			if(epos == -1) return null;
			dateFormats.add(path.substring(bpos+1, epos));
			tmpContent += path.substring(0,bpos)+"<>";
			path = path.substring(epos+1);
			bpos = path.indexOf("<");
		}
		tmpContent+=path;
		Calendar cal = Calendar.getInstance();
		// feedTime is read as yyyyMMdd digits: year from feedTime/10000, month from the middle two
		// and day from the last two, at midnight; 0 keeps the current date and time.
		if(feedTime!=0) cal.set(feedTime/10000,feedTime%10000/100-1,feedTime%100, 0,0,0);
		for(String df:dateFormats){
			int pos = tmpContent.indexOf("<>");
			if(df.equalsIgnoreCase("Mdd")){
				tmpContent = tmpContent.substring(0,pos)+monthDayCode(cal)+tmpContent.substring(pos+2);
				continue;
			}
			Date d = cal.getTime();
			SimpleDateFormat sdf = new SimpleDateFormat(df);
			tmpContent = tmpContent.substring(0,pos)+sdf.format(d)+tmpContent.substring(pos+2);
		}
		return tmpContent;
	}
	
	private static String monthDayCode(Calendar cal){
		int month = cal.get(Calendar.MONTH)+1;
		int dayOfMonth = cal.get(Calendar.DATE);
		String md =String.valueOf(month*100+dayOfMonth);
		// Months 1-9 give month*100+day unpadded, so month 3 day 5 is "305"; months 10-12 use a, b
		// or c plus the two-digit day, so month 11 day 7 is "b07".
		if(month<10){
			return md;
		}else{
			switch(month){
				case 10: return "a"+md.substring(2);
				case 11: return "b"+md.substring(2);
				case 12: return "c"+md.substring(2);
			}
		}
		return md;
	}
	
	public static boolean writeFile(String fname,boolean append,boolean overWrite,byte[] bs){
		String tmpFileName = fname+".tmp";
		File file = new File(tmpFileName);
		try{
			if(file.getParentFile()!=null && !file.getParentFile().exists()){ 
				boolean rc = file.getParentFile().mkdirs();
				if(!rc){
					LogQ.error(new LoggedException("create dir error: "+file.getParentFile()));
					return false;
				}
			}
			if(!file.exists()){
				boolean rc = file.createNewFile();
				if(!rc){
					LogQ.error(new LoggedException("create file error: "+tmpFileName));
					return false;
				}
			}
			try(FileOutputStream fs = new FileOutputStream(tmpFileName,append)){
				fs.write(bs);
			}
			// 不覆盖原来的文件
			if(!overWrite){
				return true;
			}
			//覆写已有文件
			File oldfile = new File(fname);
			if(oldfile.exists()){
				// If the existing target cannot be deleted, the temp file is copied over it and
				// left in place.
				if(!oldfile.delete()){
					Path rc = Files.copy(Paths.get(file.getAbsolutePath()), Paths.get(oldfile.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
					if(rc == null){
						LogQ.error(new LoggedException("copy  file error: "+fname));
						return false;
					}else{
						return true;
					}
				}
			}
			// Otherwise the temp file is renamed onto the target, with a copy as the fallback when
			// the rename fails.
			boolean rc = file.renameTo(oldfile);
			if(!rc){
				Path result = Files.copy(Paths.get(file.getAbsolutePath()), Paths.get(oldfile.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
				if(result == null){
					LogQ.error(new LoggedException("copy  file error: "+fname));
					return false;
				}else{
					return true;
				}
			}else{
				return true;
			}
		}catch(IOException e){
			LogQ.error(new LoggedException("write file error: "+file.getPath(), e));
			return false;
		}
	}
}
