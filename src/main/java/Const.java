/**
 * Shared constants: box and menu colours, two special key codes, the fixed 176×220 screen size
 * used by full-screen painting, and a proxy flag.
 */
public interface Const
{
	int Color_MenuSelect_Border=0xa1dff9;
	int Color_Box_Back         =0xffffff;
	int Color_Box_Border       =0x580000;
	int Color_Box_Text         =0x000000;
	int Color_Box_DisabledText =0xf85800;
	int Color_Box_Shadow       =0x7C878C;
	int Color_MenuSelect_Back  =0x9d1798;
	int Color_MenuSelect_Text  =0x9589F0;
	int Color_Battle_Back=0xFF6600;

	int KEY_MENU=-6;
	int KEY_CANCEL=-7;
	
	/**
	 * Screen size.
	 */
	int WIDTH=176;
	int HEIGHT=220;
	
	boolean PROXY=false;

}
