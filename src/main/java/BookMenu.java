/*
 * Draws a single-row menu bar inside a box and tracks the selected entry, with all state held in
 * static fields. initBookMenu must run first; it stores the entries and computes the horizontal
 * spacing. paintBookMenu then lays out each entry at firstX+i*dx, and keyBookMenu moves select
 * left or right.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BookMenu implements Const
{
    private static String titles[];
    private static int    img_ids[];
    public  static int    select;
    /**
     * Layout fields: type picks text-only or icon rendering, firstX is the left edge of entry 0,
     * and dx is the step between entries.
     */
    private static int    type,dx,firstX;

    public static void initBookMenu(int menuType, String[] menu, int menu_ids[], int dxWidth)
    {
        type   =menuType;
        titles =menu;
        img_ids=menu_ids;
        select =0;
        int w=RPGCanvas.smallFont.stringWidth(menu[0]);
        // Spacing uses the first entry's width for every entry. Example: boxWidth 170, w 24 and
        // four entries give d=(170-6-96)/5=13, so firstX=16 and dx=37.
        int d=(RPGCanvas.boxWidth-6-w*menu.length)/(menu.length+1);
        firstX=d+3;
        dx=w+d;
    }

    public static void paintBookMenu(Graphics g, boolean fullScreen)
    {
        int w=RPGCanvas.boxWidth,h=RPGCanvas.boxHeight;
        // Full-screen mode overwrites the shared firstX and dx, so later boxed paints keep 15/60
        // until initBookMenu runs again.
        if(fullScreen) { w=WIDTH; h=HEIGHT; firstX=15; dx=60; }
        RPGCanvas.drawBox(g,0,0,w,h,true);
        g.setColor(Color_Box_Border);
        g.drawLine(1,RPGCanvas.fontHeight+8,w-2,RPGCanvas.fontHeight+8);
        for(int i=0;i<titles.length;i++) {

            // In type 0 every entry is text, and the selected one is raised two pixels and
            // recoloured. Otherwise only the selected entry shows text and the rest show icons
            // from img_ids.
            if(type==0) {
                int y,color;
                if(select==i) {
                    y=4;
                    color=Color_MenuSelect_Text;
                } else {
                    y=6;
                    color=0x66686D;
                }
                g.setColor(color);
                g.drawString(titles[i],firstX+i*dx,y,20);
            } else if(select==i)
                g.drawString(titles[i],firstX+i*dx,6,20);
            else
                RPGCanvas.CNG_char.drawImage(g,img_ids[i],firstX+i*dx,5);
        }
    }

    public static boolean keyBookMenu(int gameAction)
    {
        // Selection is clamped to the valid range, and the result reports whether select changed.
        if(gameAction==Canvas.LEFT && select>0) {
            select--;
            return true;
        }
        if(gameAction==Canvas.RIGHT && select<titles.length-1) {
            select++;
            return true;
        }
        return false;
    }

}
