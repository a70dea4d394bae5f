/*
 * Speaks Chinese voice prompts through one shared TextToSpeech engine. The engine starts
 * asynchronously. Until onInit reports success, speak only stores the latest text in pendingText,
 * and onInit plays that text once the engine is ready. startSpeak maps a numeric prompt type to a
 * string resource, inserting str into the resource for the formatted types. If initialisation
 * fails, ready stays false and prompts are stored but never spoken.
 */
package com.solnonix.qzsport.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.solnonix.eggplantsport.R;

import java.util.Locale;

/** 
* @Description: 语音模块 
*/
public class TTSHelper {
	private static TTSHelper instance;
	private TextToSpeech tts; //语音函数对象
	private Context context;
	private boolean ready = false; //引擎初始化完成
	private String pendingText; //初始化完成前要播报的语句

	/**
	 * The first caller's context is kept for the life of the instance.
	 */
	public static TTSHelper getInstance(Context context){
		if (instance == null) {
			instance = new TTSHelper(context);
		}
		return instance;
	}
	
	/** 
	* @Description: 构造函数，初始化tts对象，并设置语言种类
	*/
	public TTSHelper(Context context) {
		this.context = context;
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {

			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					int result = tts.setLanguage(Locale.CHINA);
					if (result == TextToSpeech.LANG_MISSING_DATA
							|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
						Log.e("TTSHelper", "Chinese voice data missing or not supported: " + result);
					}
					// ready is set even when Chinese data is missing, so speak goes to the engine
					// with whatever language it has.
					ready = true;
					// The prompt asked for while the engine was starting is spoken now.
					if (pendingText != null) {
						speak(pendingText);
						pendingText = null;
					}
				}
			}
		});
	}
	
	/** 
	* @Description: 用于播报文字
	*/
	
	public void speak(String text){
		// Until the engine has started, the newest prompt waits for onInit.
		if (!ready) {
			pendingText = text;
			return;
		}
		// QUEUE_FLUSH drops anything still being spoken, so a new prompt interrupts the previous
		// one.
		tts.speak(text,TextToSpeech.QUEUE_FLUSH,null);
	}
	
	/** 
	* @Description: 启动语音播报
	*/
	
	public static void startSpeak(Context context,String str,int type){
		//在speak方法中传入相应的语句就可以进行语音提示了
		TTSHelper tts = TTSHelper.getInstance(context);
		// Unmatched type values fall to default and produce no speech. The types that format their
		// resource use str as the single argument.
		switch (type) {
		case 8193:
			tts.speak(context.getResources().getString(R.string.voice_start_sporting));
			break;
		case 8194://加油
			tts.speak(context.getResources().getString(R.string.voice_fighting));
			break;
			
		case 8195:
			tts.speak(context.getResources().getString(R.string.voice_reach_one_km));
			break;
		case 8196:
			tts.speak(context.getResources().getString(R.string.voice_reach_last_one_km));
			break;
		case 8197:
			tts.speak(String.format(context.getResources().getString(R.string.voice_reach_goal), str));
			break;
		case 8198:
			tts.speak(String.format(context.getResources().getString(R.string.voice_reach_one_of_five_time), str));
			break;
		case 8199:
			tts.speak(context.getResources().getString(R.string.voice_reach_last_one_mintue));
			break;
		case 8200:
			tts.speak(String.format(context.getResources().getString(R.string.voice_reach_goal_mintue), str));
			break;
		case 8201:
			tts.speak(String.format(context.getResources().getString(R.string.voice_reach_one_of_five_cal),str));
			break;
		case 8202:
			tts.speak(context.getResources().getString(R.string.voice_reach_last_fifty_cal));
			break;
		case 8203:
			tts.speak(String.format(context.getResources().getString(R.string.voice_reach_goal_cal), str));
			break;
		default:
			break;
		}
	}
}
