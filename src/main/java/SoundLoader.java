import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/*
 * The resource loader. Every resource is the jar file /res/<id>. Requests are queued by id with
 * an op (1 loads the raw bytes, 2 loads and decodes an Image, 3 frees the id) and run together by
 * loadQueued. Strings come from /res/strings.txt, one "id text" line each.
 */
public final class SoundLoader
{
	// Waiting requests as {id, op}, in request order.
	private static Vector requests = new Vector();
	// Loaded resources by id: a byte[] or an Image.
	private static Hashtable resources = new Hashtable();
	private static Hashtable strings;

	public static void queue(int id, int op)
	{
		// A later request for an id replaces the one still waiting, so the last one wins.
		for (int i = requests.size(); --i >= 0; )
			if (((int[]) requests.elementAt(i))[0] == id)
				requests.removeElementAt(i);
		requests.addElement(new int[] { id, op });
	}

	public static void prefetch(int id, int op)
	{
		queue(id, op);
	}

	public static void load(int id, int op)
	{
		queue(id, op);
	}

	public static void release(int id, int op)
	{
		queue(id, op);
	}

	public static void unload(int id, int op)
	{
		queue(id, op);
	}

	public static void queueGroup(int group, int op)
	{
		// A group is (n << 16) | first and covers the ids first to first + n, both included.
		for (int id = group & 0xFFFF, last = id + (group >> 16); id <= last; id++)
			queue(id, op);
	}

	public static void loadGroup(int group, int op)
	{
		queueGroup(group, op);
	}

	public static void releaseGroup(int group, int op)
	{
		queueGroup(group, op);
	}

	public static void unloadGroup(int group, int op)
	{
		queueGroup(group, op);
	}

	public static void configure(int group, int op)
	{
		queueGroup(group, op);
	}

	public static void loadQueued()
	{
		for (int i = 0; i < requests.size(); i++)
		{
			int[] request = (int[]) requests.elementAt(i);
			Integer key = new Integer(request[0]);
			resources.remove(key);
			// A missing resource is skipped, so its getters return null; groups may have gaps.
			byte[] data;
			if (request[1] == 3 || (data = read("/res/" + request[0])) == null)
				continue;
			resources.put(key, request[1] == 2 ? (Object) Image.createImage(data, 0, data.length) : data);
		}
		requests.removeAllElements();
	}

	public static void commit()
	{
		loadQueued();
	}

	public static byte[] getBytes(int id)
	{
		return (byte[]) resources.get(new Integer(id));
	}

	public static byte[] getData(int id)
	{
		return getBytes(id);
	}

	public static byte[] readSound(int id)
	{
		return getBytes(id);
	}

	public static Image getImage(int id)
	{
		return (Image) resources.get(new Integer(id));
	}

	public static String getString(int id)
	{
		// The whole file is read at the first call.
		if (strings == null)
		{
			strings = new Hashtable();
			try
			{
				String text = new String(read("/res/strings.txt"), "UTF-8");
				for (int start = 0, end; start < text.length(); start = end + 1)
				{
					if ((end = text.indexOf('\n', start)) < 0)
						end = text.length();
					int space = text.indexOf(' ', start);
					strings.put(new Integer(Integer.parseInt(text.substring(start, space))), text.substring(space + 1, end));
				}
			}
			catch (IOException e) { }
		}
		return (String) strings.get(new Integer(id));
	}

	// Reads a whole jar resource, or returns null when there is none.
	private static byte[] read(String path)
	{
		InputStream in = SoundLoader.class.getResourceAsStream(path);
		if (in == null)
			return null;
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
