/*
 * Keeps a set of user options in the default SharedPreferences through one lazily created
 * instance, and maps a fixed table of nine pen colours between ARGB values, view ids and drawable
 * ids. Each setter copies its value into a static scratch variable, then calls writeInt or
 * writeBoolean, which store that scratch value under the option's key and commit at once. Each
 * getter reads the key again through readInt or readBoolean, which supply a default per key when
 * nothing is stored. The colour lookups log and fall back to red for any value outside the table.
 * Brightness is stored as an integer progress and turned into a window brightness fraction when
 * applied to an Activity.
 */
package com.Zaltero.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import com.weibo.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Only getOptionManager can create an instance, because the constructor is private, so all callers
 * share one preferences handle and one editor.
 */
public class OpManager implements IOptionManager {

	private final static String OPTION_MANAGER_TAG = "OPTIONMANAGER";
	/**
	 * Created on the first getOptionManager call and kept for the rest of the process; the Context
	 * from that first call is the one used to reach the preferences.
	 */
	private static OpManager optionManager;
	private int brightness;
	private boolean isImageByReflow;
	private int imageFirst;
	private int imageSecond;
	private int imageThird;
	private int openness;
	private boolean isBezierCurve;
	private boolean isPowerSavingMode;
	private int linkState;

	/**
	 * Scratch values shared by every setter and reader: a setter must assign them before calling
	 * writeInt or writeBoolean, because those methods store whatever these hold, not an argument.
	 */
	private static int recieveInt = 0;
	private static boolean recieveBool = false;
	private final String BRIGHTNESS_TAG ="brightness";
	private final String REFLOW_IMAGE_TAG = "IsImageByReflow";
	private final String IMAGE_FIRST_TAG = "imageFirst";
	private final String IMAGE_SECOND_TAG = "imageSecond";
	private final String IMAGE_THIRD_TAG = "imageThird";
	private final String OPENNESS_PENCIL_TAG = "pencil_openness";
	private final String OPENNESS_HIGHLIGHT_TAG = "highlight_openness";
	private final String OPENNESS_NOTE_TAG = "note_openness";
	private final String LINKSTATIC_TAG = "respondState";
	private final String BEZIERCURVE_TAG = "BezierCurve";
	private final String POWERSAVINGMODE_TAG = "PowerSavingMode";
	
	//Color drawables
	private final int DRAW_COLOR_BULENESS = R.drawable.pencil_color_blueness;
	private final int DRAW_COLOR_GREEN = R.drawable.pencil_color_green;
	private final int DRAW_COLOR_ORANGE = R.drawable.pencil_color_orange;
	private final int DRAW_COLOR_PINK = R.drawable.pencil_color_pink;
	private final int DRAW_COLOR_PURPLE = R.drawable.pencil_color_purple;
	private final int DRAW_COLOR_YELLOW = R.drawable.pencil_color_yellow;
	private final int DRAW_COLOR_Red = R.drawable.pencil_color_red;;
	private final int DRAW_COLOR_Blue = R.drawable.pencil_color_blue;;
	private final int DRAW_COLOR_Black = R.drawable.pencil_color_black;;

	/**
	 * Selected variants of the drawables above, in the same colour order; getDrawableIdByColorNum
	 * chooses between the two sets with its isSelected flag.
	 */
	private final int DRAW_COLOR_BULENESS_Selected = R.drawable.pencil_color_blueness_selected;
	private final int DRAW_COLOR_GREEN_Selected = R.drawable.pencil_color_green_selected;
	private final int DRAW_COLOR_ORANGE_Selected = R.drawable.pencil_color_orange_selected;
	private final int DRAW_COLOR_PINK_Selected = R.drawable.pencil_color_pink_selected;
	private final int DRAW_COLOR_PURPLE_Selected = R.drawable.pencil_color_purple_selected;
	private final int DRAW_COLOR_YELLOW_Selected = R.drawable.pencil_color_yellow_selected;
	private final int DRAW_COLOR_Red_Selected = R.drawable.pencil_color_red_selected;;
	private final int DRAW_COLOR_Blue_Selected = R.drawable.pencil_color_blue_selected;;
	private final int DRAW_COLOR_Black_Selected = R.drawable.pencil_color_black_selected;;

	//Color values (ARGB)
	private final int DRAW_COLOR_BULENESS_NUM = 0xFF0CE9F1;
	private final int DRAW_COLOR_GREEN_NUM = 0xFF20E915;
	private final int DRAW_COLOR_ORANGE_NUM = 0xFFFE6500;
	private final int DRAW_COLOR_PINK_NUM = 0xFFFE00E9;
	private final int DRAW_COLOR_PURPLE_NUM = 0xFFB900FE;
	private final int DRAW_COLOR_YELLOW_NUM = 0xFFFEE800;
	private final int DRAW_COLOR_Red_NUM = 0xFFFF0000;;
	private final int DRAW_COLOR_Blue_NUM = 0xFF0033FF;;
	private final int DRAW_COLOR_Black_NUM = 0xFF000000;;
	
	//Color control ids
	private final int DRAW_COLOR_BULENESS_Control = R.id.op_main_color_default_blueness;
	private final int DRAW_COLOR_GREEN_Control = R.id.op_main_color_default_green;
	private final int DRAW_COLOR_ORANGE_Control = R.id.op_main_color_default_orange;
	private final int DRAW_COLOR_PINK_Control = R.id.op_main_color_default_pink;
	private final int DRAW_COLOR_PURPLE_Control = R.id.op_main_color_default_purple;
	private final int DRAW_COLOR_YELLOW_Control = R.id.op_main_color_default_yellow;
	private final int DRAW_COLOR_Red_Control = R.id.op_main_color_default_red;;
	private final int DRAW_COLOR_Blue_Control = R.id.op_main_color_default_blue;;
	private final int DRAW_COLOR_Black_Control = R.id.op_main_color_default_black;;
	
	//Default Color
	private final int DRAW_DEFAULT_COLOR = R.drawable.pencil_color_red;
	private final int DRAW_DEFAULT_COLOR_Selected = R.drawable.pencil_color_red_selected;
	private final int DRAW_DEFAULT_COLOR_NUM = 0xFFFF0000;

	
	public final String OPTION_SHARED_PREFERENCES_NAME = "option.xml";
	private SharedPreferences spOption;
	private SharedPreferences.Editor editorOption;

	
	/**
	 * Builds a new list on each call in a fixed order: blueness, green, orange, pink, purple,
	 * yellow, red, blue, black, so callers may index it or change it freely.
	 */
	public List<Integer> getColorNums(){
		List<Integer> ids = new ArrayList<Integer>();
		ids.add(DRAW_COLOR_BULENESS_NUM);
		ids.add(DRAW_COLOR_GREEN_NUM);
		ids.add(DRAW_COLOR_ORANGE_NUM);
		ids.add(DRAW_COLOR_PINK_NUM);
		ids.add(DRAW_COLOR_PURPLE_NUM);
		ids.add(DRAW_COLOR_YELLOW_NUM);
		ids.add(DRAW_COLOR_Red_NUM);
		ids.add(DRAW_COLOR_Blue_NUM);
		ids.add(DRAW_COLOR_Black_NUM);
		return ids;
	}

	/**
	 * Maps a colour control id to its ARGB value; an unknown id logs an error and yields the red
	 * value 0xFFFF0000, the same as the red control.
	 */
	public int getColorNumByRID(final int controlID){
		int ret = DRAW_DEFAULT_COLOR_NUM;
		switch(controlID){
		case DRAW_COLOR_BULENESS_Control:
			ret = DRAW_COLOR_BULENESS_NUM;
			break;
		case DRAW_COLOR_GREEN_Control:
			ret = DRAW_COLOR_GREEN_NUM;
			break;
		case DRAW_COLOR_ORANGE_Control:
			ret = DRAW_COLOR_ORANGE_NUM;
			break;
		case DRAW_COLOR_PINK_Control:
			ret = DRAW_COLOR_PINK_NUM;
			break;
		case DRAW_COLOR_PURPLE_Control:
			ret = DRAW_COLOR_PURPLE_NUM;
			break;
		case DRAW_COLOR_YELLOW_Control:
			ret = DRAW_COLOR_YELLOW_NUM;
			break;
		case DRAW_COLOR_Red_Control:
			ret = DRAW_COLOR_Red_NUM;
			break;
		case DRAW_COLOR_Blue_Control:
			ret = DRAW_COLOR_Blue_NUM;
			break;
		case DRAW_COLOR_Black_Control:
			ret = DRAW_COLOR_Black_NUM;
			break;
		default:
			Log.e(OPTION_MANAGER_TAG, "getColorNumByControlID id is not idetifyed");
			break;
		}
		return ret;
	}
	/**
	 * Inverse of getColorNumByRID for the nine table colours, so 0xFF20E915 gives the green
	 * control id and back. Any other value logs and returns the red control id.
	 */
	public int getRIdByColorNum(final int colorNum){
		int ret = R.id.op_main_color_default_red;
		switch(colorNum){
		case DRAW_COLOR_BULENESS_NUM:
			ret = R.id.op_main_color_default_blueness;
			break;
		case DRAW_COLOR_GREEN_NUM:
			ret = R.id.op_main_color_default_green;
			break;
		case DRAW_COLOR_ORANGE_NUM:
			ret = R.id.op_main_color_default_orange;
			break;
		case DRAW_COLOR_PINK_NUM:
			ret = R.id.op_main_color_default_pink;
			break;
		case DRAW_COLOR_PURPLE_NUM:
			ret = R.id.op_main_color_default_purple;
			break;
		case DRAW_COLOR_YELLOW_NUM:
			ret = R.id.op_main_color_default_yellow;
			break;
		case DRAW_COLOR_Red_NUM:
			ret = R.id.op_main_color_default_red;
			break;
		case DRAW_COLOR_Blue_NUM:
			ret = R.id.op_main_color_default_blue;
			break;
		case DRAW_COLOR_Black_NUM:
			ret = R.id.op_main_color_default_black;
			break;
		default:
			Log.e(OPTION_MANAGER_TAG, "getColorNumByControlID id is not idetifyed");
			break;
		}
		return ret;
	}
	
	/**
	 * Chooses the drawable for a colour in normal or selected form, for example 0xFF20E915 with
	 * isSelected true gives pencil_color_green_selected. An unknown value falls back to the red
	 * drawable in the matching form.
	 */
	public int getDrawableIdByColorNum(final int colorNum,final boolean isSelected){
		int ret = DRAW_DEFAULT_COLOR;
		if(isSelected){
			switch(colorNum){
			case DRAW_COLOR_BULENESS_NUM:
				ret = DRAW_COLOR_BULENESS_Selected;
				break;
			case DRAW_COLOR_GREEN_NUM:
				ret = DRAW_COLOR_GREEN_Selected;
				break;
			case DRAW_COLOR_ORANGE_NUM:
				ret = DRAW_COLOR_ORANGE_Selected;
				break;
			case DRAW_COLOR_PINK_NUM:
				ret = DRAW_COLOR_PINK_Selected;
				break;
			case DRAW_COLOR_PURPLE_NUM:
				ret = DRAW_COLOR_PURPLE_Selected;
				break;
			case DRAW_COLOR_YELLOW_NUM:
				ret = DRAW_COLOR_YELLOW_Selected;
				break;
			case DRAW_COLOR_Red_NUM:
				ret = DRAW_COLOR_Red_Selected;
				break;
			case DRAW_COLOR_Blue_NUM:
				ret = DRAW_COLOR_Blue_Selected;
				break;
			case DRAW_COLOR_Black_NUM:
				ret = DRAW_COLOR_Black_Selected;
				break;
			default:
				Log.e(OPTION_MANAGER_TAG, "getDrawableIdByColorNum num is not idetifyed,selected = ture");
				// Overrides the unselected red default set before the switch, so an unknown colour
				// still gets the selected form.
				ret = DRAW_DEFAULT_COLOR_Selected;
				break;
			}
		} else{
			switch(colorNum){
			case DRAW_COLOR_BULENESS_NUM:
				ret = DRAW_COLOR_BULENESS;
				break;
			case DRAW_COLOR_GREEN_NUM:
				ret = DRAW_COLOR_GREEN;
				break;
			case DRAW_COLOR_ORANGE_NUM:
				ret = DRAW_COLOR_ORANGE;
				break;
			case DRAW_COLOR_PINK_NUM:
				ret = DRAW_COLOR_PINK;
				break;
			case DRAW_COLOR_PURPLE_NUM:
				ret = DRAW_COLOR_PURPLE;
				break;
			case DRAW_COLOR_YELLOW_NUM:
				ret = DRAW_COLOR_YELLOW;
				break;
			case DRAW_COLOR_Red_NUM:
				ret = DRAW_COLOR_Red;
				break;
			case DRAW_COLOR_Blue_NUM:
				ret = DRAW_COLOR_Blue;
				break;
			case DRAW_COLOR_Black_NUM:
				ret = DRAW_COLOR_Black;
				break;
			default:
				Log.e(OPTION_MANAGER_TAG, "getDrawableIdByColorNum num is not idetifyed,selected = false");
				break;
			}
		}
		return ret;
	}

	/**
	 * Lazy initialisation with no locking; later calls return the existing instance and ignore
	 * their Context.
	 */
	public static OpManager getOptionManager(Context ctx){
		if(optionManager == null)
			optionManager = new OpManager(ctx);
		return optionManager;
	}

	/**
	 * One Editor is kept for the instance's lifetime, and every write reuses it, calling commit
	 * right after its put.
	 */
	private OpManager(Context ctx){
		spOption = PreferenceManager.getDefaultSharedPreferences(ctx);
		editorOption = spOption.edit();
	}

	@Override
	public int getBrightness(){
		brightness = readInt(BRIGHTNESS_TAG);
		return brightness;
	}
	/**
	 * The order matters: recieveInt must hold the new value before writeInt runs, or the previous
	 * scratch value would be stored under the brightness key.
	 */
	public void setBrightness(int brightness){
		this.brightness = brightness;
		recieveInt = brightness;
		writeInt(BRIGHTNESS_TAG);
	}
	public boolean getImageByReflow(){
		isImageByReflow = readBoolean(REFLOW_IMAGE_TAG);
		return isImageByReflow;
	}
	public void setImageByReflow(boolean isImageByReflow){
		this.isImageByReflow = isImageByReflow;
		recieveBool = isImageByReflow;
		writeBoolean(REFLOW_IMAGE_TAG);
	}
	@Override
	public int getImageFirst(){
		imageFirst = readInt(IMAGE_FIRST_TAG);
		return imageFirst;
	}
	public void setImageFirst(int imageFirst){
		this.imageFirst = imageFirst;
		recieveInt = imageFirst;
		writeInt(IMAGE_FIRST_TAG);
	}
	@Override
	public int getImageSecond(){
		imageSecond = readInt(IMAGE_SECOND_TAG);
		return imageSecond;
	}

	public void setImageSecond(int imageSecond){
		this.imageSecond = imageSecond;
		recieveInt = imageSecond;
		writeInt(IMAGE_SECOND_TAG);
	}

	@Override
	public int getImageThird(){
		imageThird = readInt(IMAGE_THIRD_TAG);
		return imageThird;
	}

	public void setImageThird(int imageThird){
		this.imageThird = imageThird;
		recieveInt = imageThird;
		writeInt(IMAGE_THIRD_TAG);
	}

	/**
	 * The pencil, highlight and note getters and setters all share the single openness field, so
	 * it holds whichever of the three was read or written last; the stored values stay apart under
	 * their own keys.
	 */
	@Override
	public int getPencilOpenness(){
		openness = readInt(OPENNESS_PENCIL_TAG);
		return openness;
	}

	public void setPencilOpenness(int openness){
		this.openness = openness;
		recieveInt = openness;
		writeInt(OPENNESS_PENCIL_TAG);
	}

	@Override
	public int getHighlightOpenness(){
		openness = readInt(OPENNESS_HIGHLIGHT_TAG);
		return openness;
	}

	public void setHighlightOpenness(int openness){
		this.openness = openness;
		recieveInt = openness;
		writeInt(OPENNESS_HIGHLIGHT_TAG);
	}

	@Override
	public int getNoteOpenness(){
		openness = readInt(OPENNESS_NOTE_TAG);
		return openness;
	}

	public void setNoteOpenness(int openness){
		this.openness = openness;
		recieveInt = openness;
		writeInt(OPENNESS_NOTE_TAG);
	}

	public int getLinkState(){
		linkState = readInt(LINKSTATIC_TAG);
		return linkState;
	}

	public void setLinkState(int linkState){
		this.linkState = linkState;
		recieveInt = linkState;
		writeInt(LINKSTATIC_TAG);
	}

	public boolean getBezierCurve(){
		isBezierCurve = readBoolean(BEZIERCURVE_TAG);
		return isBezierCurve;
	}

	public void setBezierCurve(boolean isBezierCurve){
		this.isBezierCurve = isBezierCurve;
		recieveBool = isBezierCurve;
		writeBoolean(BEZIERCURVE_TAG);
	}

	public boolean getPowerSavingMode(){
		isPowerSavingMode = readBoolean(POWERSAVINGMODE_TAG);
		return isPowerSavingMode;
	}

	public void setPowerSavingMode(boolean isPowerSavingMode){
		this.isPowerSavingMode = isPowerSavingMode;
		recieveBool = isPowerSavingMode;
		writeBoolean(POWERSAVINGMODE_TAG);
	}

	/**
	 * Picks a default for each key when nothing is stored: brightness 50, the three image keys the
	 * yellow, blue and black colour values, each openness key 80, link state 2, and -1 for any
	 * other key.
	 */
	private int readInt(String tag) {
		int defaultValue = -1;
		if (BRIGHTNESS_TAG.equals(tag))
			defaultValue = 50;
		else if (IMAGE_FIRST_TAG.equals(tag))
			defaultValue = 0xFFFEE800;
		else if (IMAGE_SECOND_TAG.equals(tag))
			defaultValue = 0xFF0033FF;
		else if (IMAGE_THIRD_TAG.equals(tag))
			defaultValue = 0xFF000000;
		else if (OPENNESS_PENCIL_TAG.equals(tag))
			defaultValue = 80;
		else if (OPENNESS_HIGHLIGHT_TAG.equals(tag))
			defaultValue = 80;
		else if (OPENNESS_NOTE_TAG.equals(tag))
			defaultValue = 80;
		else if (LINKSTATIC_TAG.equals(tag))
			defaultValue = 2;
		// Runs before the read, so it checks the scratch value left by the previous read or set,
		// not the value about to be loaded.
		checkRecieveInt(tag);
		// Leaves the loaded value in the shared scratch int as well as returning it.
		recieveInt = spOption.getInt(tag, defaultValue);
		return recieveInt;
	}

	/**
	 * The power-saving key defaults to true when absent; every other boolean key defaults to
	 * false.
	 */
	private boolean readBoolean(String tag) {
		if (POWERSAVINGMODE_TAG.equals(tag))
			recieveBool = spOption.getBoolean(tag, true);
		else
			recieveBool = spOption.getBoolean(tag, false);
		return recieveBool;
	}

	/**
	 * commit writes synchronously on the calling thread; its boolean result is not checked here.
	 */
	private void writeInt(String tag) {
		editorOption.putInt(tag, recieveInt);
		editorOption.commit();
	}

	private void writeBoolean(String tag) {
		editorOption.putBoolean(tag, recieveBool);
		editorOption.commit();
	}
	/**
	 * Logs under the given tag and resets the scratch int to 0 when it is negative; a zero or
	 * positive value is left unchanged.
	 */
	private void checkRecieveInt(String function){
		if(recieveInt < 0){
			Log.e(OPTION_MANAGER_TAG,function + "--recieveInt : is -1");
			recieveInt = 0;
		}
	}

	/**
	 * Maps a progress of 0..100 linearly onto 0.1..1.0: for example 50 * 9 / 1000 + 0.1 = 0.55,
	 * and 100 gives 1.0, so a progress of 0 never turns the screen fully dark.
	 */
	public static float sbPro2brightPro(int sbPro){
		return (sbPro * 9.0f / 1000.0f) + 0.1f;
	}
	/**
	 * Rough inverse of sbPro2brightPro, where the -11 stands in for 0.1 * 1000 / 9 = 11.1: 0.55
	 * gives 61.1 - 11 = 50.1, cast down to 50, and 1.0 gives 100.1, cast down to 100. The cast
	 * truncates toward zero.
	 */
	public static int brightPro2sbPro(float brightPro){
		return (int) (((brightPro)*1000/9) - 11);
	}
	/**
	 * Reads the stored brightness progress on each call and converts it with sbPro2brightPro into
	 * the window's screenBrightness fraction.
	 */
	@Override
	public void setActionBrightness(Activity action) {
		WindowManager.LayoutParams lp = action.getWindow().getAttributes();
		final int progress = getBrightness();
		lp.screenBrightness = sbPro2brightPro(progress);
		// The layout params are changed on a copy taken from the window, so they must be set back
		// for the window to use the new brightness.
		action.getWindow().setAttributes(lp);
	}
	/**
	 * These interface methods read the stored options directly through the matching getters, so
	 * each call goes to the preferences again.
	 */
	@Override
	public boolean isReflowModel() {
		return getImageByReflow();
	}
	@Override
	public boolean isBezierCurve() {
		return getBezierCurve();
	}
	@Override
	public boolean isPowerSavingModel() {
		return getPowerSavingMode();
	}
	@Override
	public int getLinkedModel() {
		return getLinkState();
	}
}
