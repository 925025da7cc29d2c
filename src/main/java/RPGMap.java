/*
 * Loads one map from a byte stream and draws it in isometric view. The stream holds, in this
 * order, a packed tile grid, placed objects, tables of conditions and actions, events that list
 * indices into those tables, a '|'-separated pool of sentences and an optional enemy list.
 * drawGame draws the map through drawMap, then draws the text of the running event action on top.
 * drawMap shares its scroll cache with RPGCanvas (BufferGround, mapBuffer and LastGroundX/Y/Map)
 * so it can reuse the previous frame. InitRPGMap must run, and mapcng must be set, before any
 * drawing or reachable call.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class RPGMap {

    /**
     * Screen point where tile (nx, ny) is drawn. Each step in x moves a tile +16,+8 pixels and
     * each step in y moves it -16,+8, which gives the diamond layout used by every draw call
     * below.
     */
    private static final int OFF_X = 73;
    private static final int OFF_Y = 94;
    /**
     * Character rectangle, offset from the character's tile anchor; drawMap clips to it so that
     * only object parts covering the character are redrawn.
     */
    private static final int ROLE_DX = 4;
    private static final int ROLE_DY = -17;
    private static final int ROLE_W = 22;
    private static final int ROLE_H = 30;
    
	/**
	 * Static image set shared by all maps, used both for tiles (index = low 3 bits of the tile
	 * value) and for objects (index = ObjectImage entry).
	 */
	public static CNG_25D mapcng;
	public byte mWidth;
	public byte mHeight;//横宽纵高
	public byte ObjectCount;//物体个数
	/**
	 * Indexed [x][y], and each value is one 4-bit nibble from 0 to 15. reachable blocks any value
	 * of 7 or more, while drawing uses only the low 3 bits and skips a low value of 7. So 8 is
	 * drawn as image 0 but blocks movement, and 15 is neither drawn nor passable.
	 */
	public byte[][] mapTile; //7：不可经过
	//--------------------------------------------------------------如果是地图里自带的物体部分
	public byte[] ObjectX;
	public byte[] ObjectY;
	public byte[] ObjectImage;
	/**
	 * Only entries greater than zero are drawn.
	 */
	public byte[] ObjectVisible; 
	//--------------------------------------------------------------
	private byte id;
	/**
	 * Tile that is anchored at OFF_X/OFF_Y, which acts as the camera centre for every position
	 * drawMap computes.
	 */
	public byte nx, ny;
	//--------------------------------------------------------------事件部分
	public byte EventCount;//事件数目
	private byte ConditionCount;
    private byte ActionCount;
    private byte SentenceCount;//各个群的数量
	/**
	 * Per event, its condition indices and its action indices into the Action* tables; drawGame
	 * reads the action at index Running_Action of the event State_Event.
	 */
	public byte[][] EventCondition;
	public byte[][] EventAction;
	public byte[] EventRepeat;
	//--------------------------------------------------------------条件部分
	public byte[] ConditionTag;//TAG和Int数据
	public byte[] ActionTag;
	
	/**
	 * Info1 has one slot per condition, but it is left 0 for tag 1, which stores no byte. Info2 to
	 * Info4 are sized by d1 to d3, so only the first d1, d2 or d3 conditions carry them.
	 */
	public byte[] ConditionInfo1;
	public byte[] ConditionInfo2;
	public byte[] ConditionInfo3;
	public byte[] ConditionInfo4;
	public byte[] ActionInfo1;
	public byte[] ActionInfo2;
	public byte[] ActionInfo3;
	public byte[] ActionInfo4;
	//--------------------------------------------------------------句子部分
	public String Sentence;
	/**
	 * Inclusive character bounds of each sentence within Sentence, filled by splitting on '|'.
	 */
	public short[] SentenceStart;
	public short[] SentenceEnd;
	/**
	 * Read as one byte: the high nibble is the battle ground and the low nibble is the number of
	 * enemies.
	 */
	public byte enemyCount;
    public byte battleGround;
    public byte []enemyKind;
	public byte []enemyImgKind;
    
    /**
     * Reads the sections strictly in stream order, so a wrong count in any section shifts every
     * later read. A short stream ends in an IOException from DataInputStream. Counts are signed
     * bytes, so a count above 127 is negative and array creation then fails.
     */
    public void InitRPGMap(InputStream is,byte id) throws IOException 
    {
        this.id = id;
        DataInputStream dis = new DataInputStream(is);
        this.mWidth = dis.readByte();
        this.mHeight = dis.readByte();
        int i, j;
        this.mapTile = new byte[this.mWidth][this.mHeight];
        // Two tiles per byte, rounded up: a 5x3 map has 15 tiles and reads (15+1)>>1 = 8 bytes,
        // and the low nibble of the last byte is unused.
        byte[] b = new byte[mWidth * mHeight + 1 >> 1];
        dis.readFully(b);
        // 每字节存两个图块，高4位在前，跨行连续
        boolean isLeftTile = true;
        // Rows run over y with x inside, and the nibbles carry on across row ends. With width 3,
        // tile (0,0) is the high nibble of b[0], (1,0) the low nibble of b[0], (2,0) the high
        // nibble of b[1] and (0,1) the low nibble of b[1].
        for (j = i = 0; i < this.mHeight; i++) {
            for (byte k = 0; k < this.mWidth; k++) {
                this.mapTile[k][i] = (byte)(isLeftTile ? (b[j]>>>4)&0xF  : b[j]&0xF);
                isLeftTile = !isLeftTile;
                if(isLeftTile) {j++;}
            }
        }
        
        this.ObjectCount = dis.readByte();
        this.ObjectX = new byte[this.ObjectCount];
        this.ObjectY = new byte[this.ObjectCount];
        this.ObjectImage = new byte[this.ObjectCount];
        this.ObjectVisible = new byte[this.ObjectCount];
        for(i = 0; i < this.ObjectCount; i++) {
            this.ObjectX[i] = dis.readByte();
            this.ObjectY[i] = dis.readByte();
            this.ObjectImage[i] = dis.readByte();
            this.ObjectVisible[i] = dis.readByte();
        }

        // The condition count is followed by d1, d2 and d3, the numbers of leading conditions that
        // carry a second, third and fourth info byte. Each condition then stores its tag, info1
        // unless the tag is 1, and the extra bytes its index qualifies for.
        this.ConditionCount=dis.readByte();
        byte d1=dis.readByte();
        byte d2=dis.readByte();
        byte d3=dis.readByte();
        this.ConditionTag=new byte[this.ConditionCount];
        this.ConditionInfo1=new byte[this.ConditionCount];
        this.ConditionInfo2=new byte[d1];
        this.ConditionInfo3=new byte[d2];
        this.ConditionInfo4=new byte[d3];
        for(byte k=0;k<this.ConditionCount;k++)
        {
        	this.ConditionTag[k]=dis.readByte();
        	if(this.ConditionTag[k]!=1)
        		this.ConditionInfo1[k]=dis.readByte();
        	if(k<d1)
        		this.ConditionInfo2[k]=dis.readByte();
        	if(k<d2)
        		this.ConditionInfo3[k]=dis.readByte();
        	if(k<d3)
        		this.ConditionInfo4[k]=dis.readByte();
        }
        
        this.ActionCount=dis.readByte();
        d1=dis.readByte();
        d2=dis.readByte();
        d3=dis.readByte();
        this.ActionTag=new byte[this.ActionCount];
        this.ActionInfo1=new byte[this.ActionCount];
        this.ActionInfo2=new byte[d1];
        this.ActionInfo3=new byte[d2];
        this.ActionInfo4=new byte[d3];
        for(byte k=0;k<this.ActionCount;k++)
        {
        	this.ActionTag[k]=dis.readByte();
        	// Action tags 1 and 16 carry no info1 byte in the stream.
        	if(!(this.ActionTag[k]==1||this.ActionTag[k]==16))
        		this.ActionInfo1[k]=dis.readByte();
        	if(k<d1)
        		this.ActionInfo2[k]=dis.readByte();
        	if(k<d2)
        		this.ActionInfo3[k]=dis.readByte();
        	if(k<d3)
        		this.ActionInfo4[k]=dis.readByte();
        }
        
        
        // Each event stores a repeat byte, then a length-prefixed list of condition indices, then
        // a length-prefixed list of action indices.
        this.EventCount=dis.readByte();
        this.EventCondition=new byte[EventCount][];
    	this.EventAction=new byte[EventCount][];
    	this.EventRepeat=new byte[EventCount];
        for(byte k=0;k<this.EventCount;k++)
        {
        	this.EventRepeat[k]=dis.readByte();
        	int diff=dis.readByte();
        	this.EventCondition[k]=new byte[diff];
        	for(byte l=0;l<diff;l++)
        	{
        		this.EventCondition[k][l]=dis.readByte();
        	}
        	diff=dis.readByte();
        	this.EventAction[k]=new byte[diff];
        	for(byte l=0;l<diff;l++)
        	{
        		this.EventAction[k][l] = dis.readByte();
        	}
        }
    	
        this.SentenceCount=dis.readByte();
        // Big-endian unsigned 16-bit byte length of the sentence text, so it can reach 65535.
        int tot= (dis.readUnsignedByte() << 8) + dis.readUnsignedByte();
        this.SentenceStart = new short[this.SentenceCount+1];
        this.SentenceEnd = new short[this.SentenceCount+1];
        b = new byte[tot];
        dis.readFully(b);
        StringBuffer buffer = new StringBuffer();
        // Builds one UTF-16 big-endian char from each byte pair. Sign extension of b[i] is cut off
        // by the char cast, so high bytes of 0x80 and above come out right. An odd tot would read
        // past the end of b.
        for (i = 0; i < tot; i += 2)
           buffer.append((char) ((b[i] << 8)+ (b[i + 1] & 255)));
        this.Sentence = new String(buffer);
        // 以'|'分隔各句
        int curr = 0;
        short last = -1;
        // Example: the text "ab|c" gives sentence 0 = [0,1] and sets last to 2. More separators
        // than SentenceCount would overrun the SentenceCount+1 slots.
        for (short k = 0;k< tot>>1; k ++) {
            if (buffer.charAt(k) == '|') {
                SentenceStart[curr] = (short)(last+1);
                SentenceEnd[curr] = (short)(k-1);
                curr++;
                last = k;
            }
        }
        // The text after the last '|' is the final sentence, and with no '|' it is the whole text.
        // Empty text gives start 0 and end -1, which substring turns into "".
        SentenceStart[curr] = (short)(last+1);
        SentenceEnd[curr] = (short)((tot>>1)-1);
        
        
        enemyCount = dis.readByte();
        // Example: 0x23 gives ground 2 and three enemies, each stored as a kind byte and an image
        // byte. A zero or negative byte reads nothing more and leaves the enemy arrays null.
        if(enemyCount >0){
	        this.battleGround = (byte)(enemyCount >> 4);
	        enemyCount &= 15;
	        this.enemyKind = new byte[enemyCount];
	        this.enemyImgKind = new byte[enemyCount];
	        for(byte k=0;k<enemyCount;k++){
	        	this.enemyKind[k] = dis.readByte();
	        	this.enemyImgKind[k] = dis.readByte();
	        }
        }
    }

    /**
     *
     * @param x int
     * @param y int
     * @return boolean
     */
    public boolean reachable(int x,int y){
        // Outside the grid counts as not reachable, so callers need no bounds check before
        // indexing.
        if(x<0||y<0||x>=mWidth||y>=mHeight)
            return false;
        return mapTile[x][y]<7;
    }

    /**
     * Timings in milliseconds for each drawMap stage, rewritten on every draw.
     */
    static String drawBufGInfo = "0";
    static String drawTiledInfo = "0";
    static String drawObjectInfo = "0";
    static String saveSbInfo = "0";
    static String drawPeopleInfo = "0";
    static String drawScreenInfo  = "0";
    
    /**
     * Draws into RPGCanvas.mapBuffer and blits that to g. px, py is the character's tile;
     * RPGCanvas.ox, oy is its tile before the move.
     */
    private void drawMap(Graphics g,int face, int px, int py){
    	//px,py为移动后人物的真确位置
    	byte mx, my;
    	boolean stand = false;
		if (RPGCanvas.ox == px && RPGCanvas.oy == py){
			stand = true;
			mx = OFF_X;
			my = OFF_Y;
		} else {
			// While moving, the camera is shifted half a tile toward the facing: face 1 gives
			// (-8,-4), face 3 gives (+8,-4), face 5 gives (+8,+4) and face 7 gives (-8,+4).
			mx = (byte)(OFF_X + (face == 1 || face == 7 ? -8 : 0) + (face == 3 || face == 5 ? 8 : 0));
			my = (byte)(OFF_Y + (face == 1 || face == 3 ? -4 : 0) + (face == 7 || face == 5 ?  4: 0));
		}
	//先画地图接着物体
        long time = System.currentTimeMillis();
        Graphics mbg = RPGCanvas.mapBuffer.getGraphics();

        mbg.setColor(0);
        mbg.fillRect(0, 0, Const.WIDTH, Const.HEIGHT);

        // The cached frame is reused only on the same map and when the camera tile differs from
        // the cached one by at most one step in x or y; otherwise everything is redrawn.
        if (RPGCanvas.BufferGround != null&& RPGCanvas.LastGroundMap == id &&
                        Math.abs(RPGCanvas.LastGroundX - nx) +
                        Math.abs(RPGCanvas.LastGroundY - ny) <= 1){
                byte dx = 0;
                byte dy = 0;
                        // Offset of the cached frame for a one-tile scroll: with LastGroundX =
                        // nx+1 and LastGroundY = ny, the result is dx=16 and dy=8.
                        dx = (byte) ((RPGCanvas.LastGroundX-nx << 4) - (RPGCanvas.LastGroundY-ny << 4));
                        dy = (byte) ((RPGCanvas.LastGroundX-nx << 3) + (RPGCanvas.LastGroundY-ny << 3));
				if(!stand){
					// Adds the same half-tile facing shift as mx/my, so the cached frame stays
					// aligned with the tiles redrawn below.
					dx -= (face == 1 ? 8 : 0) + (face == 7 ? 8 : 0) - (face == 3 ? 8 : 0) - (face == 5 ? 8 : 0);
					dy -= (face == 1 ? 4 : 0) - (face == 7 ? 4 : 0) + (face == 3 ? 4 : 0) - (face == 5 ? 4 : 0);
				}
                        mbg.setColor(0);
                        mbg.fillRect(0, 0, Const.WIDTH, Const.HEIGHT);
                        mbg.drawImage(RPGCanvas.BufferGround, dx, dy, Graphics.LEFT | Graphics.TOP);
                        drawBufGInfo = "drawBufG: " + (System.currentTimeMillis() - time);
						time = System.currentTimeMillis();
                if (dx != 0 || dy != 0) {
                	//利用BufG的内容，复制图元并将视觉上覆盖人物和物体的部分裁减掉
                	for (byte i = 0; i < mWidth; ++i) {
                        for (byte j = 0; j < mHeight; ++j) {
	                        // Each of the four tests skips tiles lying in the area the shifted
	                        // frame already covers for that scroll direction. For example, when
	                        // LastGroundX > nx, tiles with drawx >= 16 and drawy >= 8 are skipped.
	                        if((mapTile[i][j] & 0x7) != 7){
	                        	short drawx,drawy;
	                        	drawx = (short)(mx + (i - nx << 4) - (j - ny << 4));
	                        	drawy = (short)(my + (i - nx << 3) + (j - ny << 3));
	
								if( !( RPGCanvas.LastGroundX > nx && drawx >= 16 && drawy >= 8 ) &&
								    !( RPGCanvas.LastGroundY < ny && drawx >= 16 && drawy < 194) &&
								    !( RPGCanvas.LastGroundX < nx && drawx < 137 && drawy < 194) &&
								    !( RPGCanvas.LastGroundY > ny && drawx < 137 && drawy >= 8 ) )
	
	                            mapcng.drawImage(mbg, mapTile[i][j] & 0x7, drawx, drawy);
	                        }
	                    }
                    }
                }
                drawTiledInfo = "drawTiled: " + (System.currentTimeMillis() - time);
				time = System.currentTimeMillis();
				boolean drawall = false;
				// Objects are redrawn only when the camera tile changed, because the cached frame
				// already contains them otherwise.
				if ((RPGCanvas.LastGroundX != nx || RPGCanvas.LastGroundY != ny || RPGCanvas.LastGroundMap != id) )
                {
            		for (byte i = 0; i < ObjectCount; ++i) {
                        if(ObjectVisible[i] > 0){
                            short drawx = (short)(mx + (ObjectX[i] - nx << 4) - (ObjectY[i] - ny << 4));
                            short drawy = (short)(my + (ObjectX[i] - nx << 3) + (ObjectY[i] - ny << 3));
                            // 一旦画过一个物体，其后的物体全部重画
							if( drawall ||
							    !( RPGCanvas.LastGroundX > nx && mapcng.allInRegion(ObjectImage[i],drawx,drawy,16,8,175,219))&&
							    !( RPGCanvas.LastGroundY < ny && mapcng.allInRegion(ObjectImage[i],drawx,drawy,16, 0,175,203))&&
							    !( RPGCanvas.LastGroundX < nx && mapcng.allInRegion(ObjectImage[i],drawx,drawy, 0, 0,145,203))&&
							    !( RPGCanvas.LastGroundY > ny && mapcng.allInRegion(ObjectImage[i],drawx,drawy, 0, 8,145,219)))
{
							 // Later objects come after this one in draw order, so they are drawn
							 // again to stay on top of it.
							 mapcng.drawImage(mbg,ObjectImage[i],drawx,drawy);
							drawall = true;
							}
                        }
                    }
                }
                
            }else {
	         // Full redraw: tiles in x-major order, then every visible object in list order.
	         for (byte i = 0; i < mWidth ; ++i) {
	         for (byte j = 0; j < mHeight ; ++j) {
            	if((mapTile[i][j] & 0x7) != 7)
            		mapcng.drawImage(mbg,mapTile[i][j] & 0x7,(mx + ((i - nx) << 4) - ((j - ny) << 4)),(my + ((i - nx) << 3) + ((j - ny) << 3)));
            	}
            }
            for (byte i = 0; i < ObjectCount; ++i) {
                if(ObjectVisible[i] > 0){
                    mapcng.drawImage(mbg,ObjectImage[i],(mx + ((ObjectX[i] - nx) << 4) - ((ObjectY[i] - ny) << 4)),(my + ((ObjectX[i] - nx) << 3) + ((ObjectY[i] - ny) << 3)));
                }
            }
            }
            // Runs only when standing on a new camera tile. It records that tile and saves the
            // frame into BufferGround before the character is added, so the cache holds just
            // ground and objects.
            if(stand && (RPGCanvas.LastGroundX != nx || RPGCanvas.LastGroundY != ny || RPGCanvas.LastGroundMap != id)){
                    	RPGCanvas.LastGroundMap = id;
	                    RPGCanvas.LastGroundX = nx;
	                    RPGCanvas.LastGroundY = ny;
                	g.drawImage(RPGCanvas.mapBuffer,0,0,Graphics.LEFT | Graphics.TOP);
                drawObjectInfo = "drawObject: " + (System.currentTimeMillis() - time);
				time = System.currentTimeMillis();
                        RPGCanvas.BufferGround.getGraphics().drawImage(RPGCanvas.mapBuffer,0,0,Graphics.LEFT | Graphics.TOP);
                        saveSbInfo = "Save SB: " + (System.currentTimeMillis() - time);
					time = System.currentTimeMillis();
            }
        //画压在物体上的人物
        if(px >= 0 && py >= 0 && px < mWidth && py < mHeight && face < 8) {
    		// The character is placed from OFF_X/OFF_Y, not mx/my, so it keeps its screen spot
    		// while the map slides under it.
    		RPGCanvas.CNG_char.drawImage(mbg,face ,(OFF_X + ((px - nx) << 4) - ((py - ny) << 4)),(OFF_Y + ((px - nx) << 3) + ((py - ny) << 3)));
            mbg.setClip(OFF_X + ROLE_DX, OFF_Y + ROLE_DY, ROLE_W, ROLE_H);
    		for (byte i = 0; i < ObjectCount ; ++i) {
            if(ObjectVisible[i] > 0) {
				// Candidates are visible objects at or past the character's new or old tile in
				// both x and y, which are drawn later in the diamond. Objects on either of those
				// two tiles are excluded.
				if(px <= ObjectX[i] && py <= ObjectY[i] || RPGCanvas.ox <= ObjectX[i] && RPGCanvas.oy <= ObjectY[i]) {
					if( !(px == ObjectX[i] && py == ObjectY[i]) && 
						!(RPGCanvas.ox == ObjectX[i] && RPGCanvas.oy == ObjectY[i]) ){
	            		// Redraws the object only if part of it falls inside the character
	            		// rectangle at the character's tile, so it covers the sprite within the
	            		// clip.
	            		if (mapcng.partInRegion(ObjectImage[i],(mx + (ObjectX[i] - nx << 4) - (ObjectY[i] - ny << 4)),(my + (ObjectX[i] - nx << 3) + (ObjectY[i] - ny << 3)),OFF_X + ROLE_DX + (px-nx <<4) - (py-ny << 4),OFF_Y + ROLE_DY + (px-nx << 3) + (py-ny << 3),OFF_X + ROLE_DX + ROLE_W - 1 + (px-nx <<4) - (py-ny << 4),OFF_Y + ROLE_DY + ROLE_H - 1 + (px-nx << 3) + (py-ny << 3))){
		                    mapcng.drawImage(mbg,ObjectImage[i],(mx + (ObjectX[i] - nx << 4) - (ObjectY[i] - ny << 4)),(my + (ObjectX[i] - nx << 3) + (ObjectY[i] - ny << 3)));
		            	}
					}
            	}
            }
            }
            // Restores the full clip so the next frame's clear and draws are not limited to the
            // character box.
            mbg.setClip(0, 0, Const.WIDTH, Const.HEIGHT);
        }
                    drawPeopleInfo = "draw People: " + (System.currentTimeMillis() - time);
					time = System.currentTimeMillis();

            	g.drawImage(RPGCanvas.mapBuffer,0,0,Graphics.LEFT | Graphics.TOP);
                drawScreenInfo = "draw Screen: " + (System.currentTimeMillis() - time);
				time = System.currentTimeMillis();
	}
//--------------------------------------------------------------------------------------------------------------------
// ------------------------------------------------------------事件处理--------------------------------------------
//--------------------------------------------------------------------------------------------------------------------
    
    public void drawGame(
            Graphics g,int face, int px, int py) {
    // Skips the map for action tag 8, whose full-screen text covers it. The index is read only
    // when State_Event is not -1, because || stops after the first test.
    if(RPGCanvas.instance.State_Event==-1 || ActionTag[EventAction[RPGCanvas.instance.State_Event][RPGCanvas.Running_Action]]!=8){
    	drawMap(g,face,px,py);
    	}
        if(RPGCanvas.instance.State_Event==-1) return;
        byte key_sent=0;
        // Index of the running action step of the current event.
        byte k=EventAction[RPGCanvas.instance.State_Event][RPGCanvas.Running_Action];
        switch(this.ActionTag[k])
        {
            case 6:                   //对话句子
            {
            	short top = 150;
                // ActionInfo2 selects the sentence, and ActionInfo1 selects a speaker prefix (1 or
                // 2).
                key_sent = this.ActionInfo2[k];
               String s = Sentence.substring(SentenceStart[key_sent], SentenceEnd[key_sent]+1);
                if (ActionInfo1[k] == 1)
                    s = new StringBuffer(s).insert(0, "江隨雲：").toString();
                if (ActionInfo1[k] == 2)
                    s = new StringBuffer(s).insert(0, "吉魯：").toString();
                RPGCanvas.drawBox(g, 0, top + 1, 174, 218, true);
                // State_Sub_Action is the page number, and each page holds two lines of
                // wordsPerLine chars. With wordsPerLine 10, page 1 shows chars 20 to 39.
                int from = RPGCanvas.State_Sub_Action*RPGCanvas.wordsPerLine *2;
                s = s.substring(from, from + (RPGCanvas.wordsPerLine << 1) < s.length() ? from + (RPGCanvas.wordsPerLine << 1) : s.length());
                g.setColor(0);
                // x is (176 - line width) >> 1, since minus binds tighter than shift. y centres
                // 2.25 font heights inside the box from top down to 220.
                if (s.length() <= RPGCanvas.wordsPerLine)
                    g.drawString(s, 176 - (RPGCanvas.wordsPerLine * RPGCanvas.smallFont.charWidth('中')) >> 1, ((220 - top - (2 * RPGCanvas.smallFont.getHeight() + (RPGCanvas.smallFont.getHeight() >> 2))) >> 1) + top, Graphics.LEFT | Graphics.TOP);
                else {
                    g.drawString(s.substring(0, RPGCanvas.wordsPerLine), 176 - (RPGCanvas.wordsPerLine * RPGCanvas.smallFont.charWidth('中')) >> 1, ((220 - top - (2 * RPGCanvas.smallFont.getHeight() + (RPGCanvas.smallFont.getHeight() >> 2))) >> 1) + top, Graphics.LEFT | Graphics.TOP);
                    g.drawString(s.substring(RPGCanvas.wordsPerLine, s.length()), 176 - (RPGCanvas.wordsPerLine * RPGCanvas.smallFont.charWidth('中')) >> 1, ((220 - top - (2 * RPGCanvas.smallFont.getHeight() + (RPGCanvas.smallFont.getHeight() >> 2))) >> 1) + top + RPGCanvas.smallFont.getHeight() + (RPGCanvas.smallFont.getHeight() >> 2), Graphics.LEFT | Graphics.TOP);
                }
                if (RPGCanvas.State_Sub_Action == 0) 
                {
                    g.setColor(Const.Color_MenuSelect_Text);// 淡蓝色
                    // On the first page the speaker part, up to and including '：', is drawn again
                    // in the highlight colour. With no '：', indexOf gives -1 and nothing is drawn.
                    g.drawString(s.substring(0, s.indexOf("：")+1), 176 - (RPGCanvas.wordsPerLine * RPGCanvas.smallFont.charWidth('中')) >> 1, ((220 - top - (2 * RPGCanvas.smallFont.getHeight() + (RPGCanvas.smallFont.getHeight() >> 2))) >> 1) + top, Graphics.LEFT | Graphics.TOP);
                }
            }
            break;
            case 7:                  //解说句子
            {
                key_sent = this.ActionInfo1[k];
                RPGCanvas.drawTip(g,Sentence.substring(SentenceStart[key_sent], SentenceEnd[key_sent]+1));
            }
            break;
            case 8:     //解说句子全屏
            {
                key_sent = this.ActionInfo1[k];
                String s=Sentence.substring(SentenceStart[key_sent], SentenceEnd[key_sent]+1);
                g.setColor(0);
                g.fillRect(0,0,176,220);
                g.setColor(0xffffff);// 白色
                // Text is wrapped to 152 pixels with '\n' as a forced break, then drawn from x 9,
                // y 26, one font height per line.
                String[] ss=parseTxt(s,152,Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL),'\n');
                for(int l=0;l<ss.length;l++)
                    g.drawString(ss[l],9,26+l*Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL).getHeight(),Graphics.LEFT | Graphics.TOP);
            }
            break;
        }
    }
    /**
     * Greedy wrapping: each line takes the longest run of characters whose width fits, or ends at
     * the next newline. A line always holds at least one char even if that char is too wide. A
     * tail that fits is added whole.
     */
    private static String[] parseTxt(String txt, int width, Font font, char newLine) {
        int offset = 0;
        Vector lineVector = new Vector();
        int txtLen = txt.length();
        while (offset < txtLen) {
            // A newline met here starts an empty line. That only happens at the text start or
            // between two newlines, because ending a line also skips its newline: "ab\n\ncd" gives
            // "ab", "", "cd".
            if (txt.charAt(offset) == newLine) {
                lineVector.addElement("");
                offset++;
                continue;
            }
            boolean link = false;
            for (int i = 1; offset + i < txtLen; i++) {
                if (txt.charAt(offset + i) == newLine) {
                    lineVector.addElement(txt.substring(offset, offset + i));
                    offset += i + 1;
                    link = true;
                    break;
                }
                // Measures the first i+1 chars. When they no longer fit, the line keeps the first
                // i.
                if (font.charsWidth(txt.toCharArray(), offset, i + 1) <= width) {
                    continue;
                }

                lineVector.addElement(txt.substring(offset, offset + i));
                offset += i;
                link = true;
                break;
            }
            if(!link){
                lineVector.addElement(txt.substring(offset));
                break;
            }
        }
        int len = lineVector.size();
        String[] strTxt = new String[len];
        for (int i = 0; i < len; i++) {
            strTxt[i] = (String) lineVector.elementAt(i);
        }
        return strTxt;
    }
}
