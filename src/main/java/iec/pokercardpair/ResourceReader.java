/*
 * Reads a whole resource into memory in 256-byte chunks and decodes it as UTF-8, returning an
 * empty string when an IOException is caught.
 */
package iec.pokercardpair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 读取资源中的文本
 */
public final class ResourceReader
{

	/**
	 * @param path 资源路径
	 * @return 按UTF-8解码的文本
	 */
	static String readText(String path)
	{
		InputStream in = ResourceReader.class.getResourceAsStream(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		try
		{
			int n;
			// The loop stops when read returns 0 or -1.
			while ((n = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return "";
	}
}
