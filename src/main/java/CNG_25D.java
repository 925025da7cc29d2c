/*
 * Loads a packed image archive into memory and rebuilds single images from it on demand. The
 * archive has a count byte, a 12-byte index entry per image, a two-byte palette length with a
 * shared palette, and then image data. createPNG joins the fixed head bytes, four entry bytes, the
 * palette, the image's data and the fixed tail into one byte stream and decodes it. When built
 * with delMem 0, addImage and removeImage fill a per-id cache that drawImage, getWidth and
 * getHeight read first. Otherwise each draw rebuilds the image. The newest instance is published
 * in the static cng.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CNG_25D 
{
    private static final int HEAD_LENGTH = 12;
	
    private static final byte head[] = { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0x00, 0x00, 0x00, 0x0D, 'I', 'H', 'D', 'R',
                                        0x00, 0x00, 0x00, 0x00,
                                        0x00, 0x00, 0x00, 0x00,
                                        0x08, 0x03,
                                        0x00, 0x00, 0x00 };        
    private static final byte tail[] = { 0x00, 0x00, 0x00, 0x00, 
                                        'I', 'E', 'N', 'D', (byte) 0xAE, 0x42, 0x60, (byte) 0x82 };
    
    private int   bufType;
    private int   plteLength;
    private byte cngFile[];
    private Image bufferImage[];
    private int   screenWidth,screenHeight;
    public  static CNG_25D cng;
    
    public CNG_25D(int delMem, InputStream iStream, int width, int height) throws IOException
    {
        bufType = delMem;   
        screenWidth = width;     screenHeight=height;

        cngFile = readData(iStream);
        // The count is a signed byte, so the palette length and cache are only set up when it is
        // positive. The palette length sits right after the last index entry.
        if (cngFile[0] > 0) {
            plteLength = ((cngFile[(HEAD_LENGTH * cngFile[0]) + 1] << 8) | (cngFile[(HEAD_LENGTH * cngFile[0]) + 2] & 0xff));
            if (delMem == 0)
            	bufferImage = new Image [cngFile[0]];
        }
        cng=this;
    }
        
    public int getPngCount()
    {
    	return cngFile[0];
    }
       
    /**
     * Index entry layout, relative to HEAD_LENGTH*id+1: width, height, two-byte data offset,
     * two-byte data length, signed x offset, signed y offset, then four bytes copied after the
     * head.
     */
    public int getWidth(int id)
    {
    	if (bufferImage == null || bufferImage[id] == null)
    		return cngFile[(HEAD_LENGTH * id) + 1] & 0xff;
    	else
    		return bufferImage[id].getWidth();
    }
       
    public int getHeight(int id)
    {
    	if (bufferImage == null || bufferImage[id] == null)
    		return cngFile[(HEAD_LENGTH * id) + 2] & 0xff;
    	else
    		return bufferImage[id].getHeight();
    }
    
    public void removeImage(int id)
    {
        if (bufType == 0)
            bufferImage[id] = null;
    }
    
    public void addImage(int id)
    {
        if (bufType == 0)
            bufferImage[id] = createPNG(id);
    }
    
    public Image createPNG(int id) 
    {
        // Example: id 2 gives headOffset 25, with its data offset read from bytes 27-28 and its
        // length from bytes 29-30.
        int headOffset = (HEAD_LENGTH * id) + 1;
        int dataLength = ((cngFile[headOffset + 4] & 0xff) << 8) | (cngFile[headOffset + 5] & 0xff);
        int PNGlength = head.length + 4 + plteLength + dataLength + tail.length;
        byte buf[] = new byte[PNGlength];

        int dst_position = 0;
        System.arraycopy(head, 0, buf, dst_position, head.length);

        dst_position = head.length;
        System.arraycopy(cngFile, headOffset + 8, buf, dst_position, 4);

        dst_position += 4;
        // The palette starts three bytes after the index, past the count byte and the two length
        // bytes.
        System.arraycopy(cngFile, (HEAD_LENGTH * cngFile[0]) + 3, buf, dst_position, plteLength);

        dst_position += plteLength;
        System.arraycopy(cngFile, (((cngFile[headOffset + 2] & 0xff) << 8) | (cngFile[headOffset + 3] & 0xff)), buf, dst_position, dataLength);

        dst_position += dataLength;
        System.arraycopy(tail, 0, buf, dst_position, tail.length);

        // Size bytes are patched last because the head table holds zeros at these positions.
        buf[0x13] = cngFile[headOffset + 0];        //宽
        buf[0x17] = cngFile[headOffset + 1];        //高

        return Image.createImage(buf, 0, buf.length);
    }
        
    /**
     * Tests overlap after applying the entry's signed offsets. Ids at or past the count report
     * false.
     */
    public boolean partInRegion(int id, int x, int y, int sx, int sy, int ex, int ey) 
    {
    	if (id >= cngFile[0]) return false;
        int curChunk = HEAD_LENGTH*id;
    	int xx = x + cngFile[curChunk + 7];
        int yy = y + cngFile[curChunk + 8];
        if (xx > ex || yy > ey || xx + (cngFile[curChunk + 1] & 0xff) <= sx || yy + (cngFile[curChunk + 2] & 0xff) <= sy)
            return false;
        return true;
    }
        
    /**
     * Unlike partInRegion, this checks containment and has no id range check.
     */
    public boolean allInRegion(int id, int x, int y, int sx, int sy, int ex, int ey) 
    {
        int curChunk = HEAD_LENGTH*id;
        int xx = x + cngFile[curChunk + 7];
        int yy = y + cngFile[curChunk + 8];
        if (xx < sx || yy < sy || xx + (cngFile[curChunk + 1] & 0xff) > ex || yy + (cngFile[curChunk + 2] & 0xff) > ey)
            return false;
        return true;
    }                
                       
    public void drawImage(Graphics g, int id, int x, int y, int anchor, boolean offset) 
    {                
		// With offset set, images entirely off screen are skipped before the costly rebuild.
		if (offset && !partInRegion(id, x, y, 0, 0, screenWidth, screenHeight)) return;
		Image image;        
		if (bufType == 0 && bufferImage[id] != null)
			image = bufferImage[id];
		else
			image = createPNG(id);		            
	    if (offset) {
	        int curChunk = HEAD_LENGTH*id;
	        g.drawImage(image, x + cngFile[curChunk + 7],
	                           y + cngFile[curChunk + 8], anchor);
	    }
	    else    g.drawImage(image, x, y, anchor);
    }
    
    public void drawImage(Graphics g, int id, int x, int y)
    {
    	try{
    		drawImage(g,id,x,y,Graphics.TOP|Graphics.LEFT,true);
    	}catch(Exception e){}
    }

        
    /**
     * Returns the entry's width times height, doubled by the shift. For example, 16×20 gives 640.
     */
    public int memoryUse(byte id) 
    {
        return ((cngFile[(HEAD_LENGTH * id) + 1] & 0xff) * (cngFile[(HEAD_LENGTH * id) + 2] & 0xff)) << 1;
    }

    private static byte[] readData(InputStream iStream) throws IOException 
    {
        // The buffer starts at available()+1 and grows by 4096 bytes each time it fills, so reads
        // continue until end of stream.
        int blocksize = 1024 << 2;
		int l = iStream.available();
		byte[] buffer = new byte[l + 1];
		int length = 0;
		while ((l = iStream.read(buffer, length, (buffer.length - length))) != -1) {
			length += l;
			if (length == buffer.length) {
				byte b[] = new byte[buffer.length + blocksize];
				System.arraycopy(buffer, 0, b, 0, length);
				buffer = b;
			}
		}
		// The result is trimmed to the bytes actually read.
		byte b[] = new byte[length];
		System.arraycopy(buffer, 0, b, 0, length);
		return b;
    }
}
