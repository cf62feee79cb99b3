/*
 * Reads and writes whole text files by path using the platform default charset. Both methods catch
 * every exception, print it and carry on, so a caller learns of a failure only when readFile
 * returns null.
 */
package com.privirix.qcsdk.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * 文件工具类
 * 
 */
public class FileUtil
{
	/**
	 * 读文件
	 * @param fileName
	 * @return
	 */
	public static String readFile(String fileName)
	{
		StringBuffer strBuffer = new StringBuffer();
		BufferedReader bReader = null;
		try
		{
			FileInputStream fis = new FileInputStream(fileName);
			bReader = new BufferedReader(new InputStreamReader(fis));
			String line = null;
			while ((line = bReader.readLine()) != null)
			{
				// Line separators are dropped, so a file with the lines "a" and "b" is returned as
				// "ab".
				strBuffer.append(line);
			}
			return strBuffer.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (bReader != null)
			{
				try
				{
					bReader.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * 保存文件
	 * @param fileName
	 * @param content
	 */
	public static void saveFile(String fileName, String content)
	{
		Writer bw = null;
		try
		{
			File file = new File(fileName);
			File dir = file.getParentFile();
			if (!dir.exists())
			{
				dir.mkdirs();
			}
			if (!file.exists())
			{
				file.createNewFile();
			}
			// Opening the stream truncates any existing content, so afterward the file holds only
			// the new content.
			FileOutputStream fos = new FileOutputStream(file);
			bw = new OutputStreamWriter(fos);
			bw.write(content);
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (bw != null)
			{
				try
				{
					bw.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
