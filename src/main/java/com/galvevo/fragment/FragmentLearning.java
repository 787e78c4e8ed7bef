/*
 * Shows one word, given in the fragment's arguments, with its phonetics and meaning, plus a
 * message about how the user's reading of it went. A background thread fetches the details into
 * bean and status, then sends message 1, and mHandler fills the text views from them on the main
 * thread. Tapping the read icon disables it and streams the word's speech audio into a fresh
 * MediaPlayer, which starts once prepared. The icon is enabled again when playback finishes.
 */
package com.galvevo.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevo.R;
import com.galvevo.activity.LoginActivity;
import com.galvevo.entity.WordBean;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.CheckIntent;
import com.galvevo.util.HttpUtils;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.ToastUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * 单词学习页
 * */
public class FragmentLearning extends Fragment implements View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener{
	/**
	 * word, read and flag come from the arguments; read "false" marks a failed reading, and flag
	 * "0" marks the first word, for which no message is shown.
	 */
	private String word="";
	private String read="";
	private String flag="";
	public GifImageView gif_loading;
	public TextView tv_word;   //英文单词
	public TextView tv_wordParse;  //单词解析
	public TextView tv_prop;   //音标
	public TextView tv_detail;  //中文解释
	public TextView tv_audioText; //朗读内容
	private ImageView iv_read;
	private PreferencesService mService;
	private WordBean bean=null;
	private MediaPlayer mediaPlayer=null;
	/**
	 * Written by the background thread and read by mHandler after message 1.
	 */
	private String status="";

	@SuppressLint("HandlerLeak")
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				try{
					// Status "99" closes all screens and opens the login screen; the code below
					// still runs and fills the views.
					if(status.equals("99")){
						ManageUtil.finishAll();
						Intent intent=new Intent(getActivity(),LoginActivity.class);
						startActivity(intent);
					}
					// If the request or parsing failed before bean was assigned, bean is null, the
					// exception is caught and the generic error toast is shown.
					tv_word.setText(bean.getWord());
					tv_prop.setText(bean.getPhon());
					tv_detail.setText(bean.getDetail());
					// A null read or flag from the arguments also throws here and ends in the same
					// error toast.
					if(read.equals("false")){
						if (flag.equals("0")){
							//first单词
							tv_audioText.setText(" ");
						}else{
							tv_audioText.setText("朗读错误:尝试再读一次吧");
						}
						tv_audioText.setTextColor(Color.parseColor("#ff5d68"));
					}else{
						tv_audioText.setText("朗读正确!真棒！");
						tv_audioText.setTextColor(Color.parseColor("#20C993"));
					}
				}catch (Exception e){
					ToastUtil.show(getActivity(),"发生了一点错误");
				}
				break;
			default:
				break;
			}
		}
	};

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_learning_layout,null);
		mService=new PreferencesService(getActivity());
		try{
			Bundle bundle=getArguments();
			if(bundle!=null){
				word=bundle.getString("words");
				read=bundle.getString("read");   //朗读结果
				flag=bundle.getString("flag");  //判断是否first单词
			}
			initViews(view);
			postRequestArray();
		}catch(Exception e){
			e.printStackTrace();
		}
		return view;
	}

	//请求Array数据
	private void postRequestArray(){
		boolean isNetwork=CheckIntent.isNetworkAvailable(getActivity());
		if(isNetwork){
			new Thread(()-> {
				HashMap<String,String> map=new HashMap<String,String>();
				map.put("token", (String) mService.getPreferences().get("token"));
				map.put("word",word);
				try{
					String path="https://api.vocab-app.example/app/gainWords";
					String result=HttpUtils.isToString(HttpUtils.post(path, map));
					JSONObject obj=new JSONObject(result);
					bean=new WordBean();
					// Every field is optional and a missing one becomes an empty string; an absent
					// explanation parses as "[]", so the loop adds nothing.
					status=obj.has("status")?obj.getString("status"):"";
					String en=obj.has("en_pro")?obj.getString("en_pro"):"";
					String us=obj.has("us_pro")?obj.getString("us_pro"):"";
					String array=obj.has("explain")?obj.getString("explain"):"";
					JSONArray jsonArray=new JSONArray(array.isEmpty()?"[]":array);
					String detail="";
					for (int j = 0, len = jsonArray.length(); j <len; j++) {
						JSONObject job=(JSONObject) jsonArray.get(j);
						String prop=job.has("prop")?job.getString("prop"):"";
						String content=job.has("content")?job.getString("content"):"";
						detail=detail+prop+content+"\n";
					}
					bean.setWord(word);
					bean.setPhon(en+"  "+us);
					bean.setDetail(detail);
				}catch(Exception e){
					e.printStackTrace();
				}
				// Sent even after an exception so that the handler always runs and reports a
				// failure through its toast.
				Message msg=new Message();
				msg.what=1;
				mHandler.sendMessage(msg);
			}).start();
		}else{
			ToastUtil.show(getActivity(), R.string.load_fail1);
		}
	}


	private void initViews(View view){
		tv_word=(TextView) view.findViewById(R.id.tv_word);
		tv_wordParse=(TextView) view.findViewById(R.id.tv_wordParse);
		tv_prop=(TextView) view.findViewById(R.id.tv_phon);
		tv_detail=(TextView) view.findViewById(R.id.tv_detail);
		tv_audioText=(TextView) view.findViewById(R.id.tv_audioText);
		gif_loading=(GifImageView)view.findViewById(R.id.gif_loading);
		iv_read=(ImageView) view.findViewById(R.id.iv_readWord);
		iv_read.setOnClickListener(this);
		// The word from the arguments is shown at once, before the details arrive.
		tv_word.setText(word);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_readWord:
			// The button stays disabled until playback completes, or until the network check
			// or the player setup fails. This stops overlapping players from being created.
			iv_read.setEnabled(false);
			requestWordRead(tv_word.getText().toString());
			break;
		default:
			break;
		}
	}

	//发送请求，获取朗读单词
	private void requestWordRead(String word){
		// Uri.encode escapes the word for the query string; the player is created before the
		// network check and released again on the offline branch.
		String url="http://tts.baidu.com/text2audio?idx=1&tex="+Uri.encode(word)+"&cuid=baidu_speech_demo&cod=2&lan=en&ctp=1&pdt=1&spd=3&per=0&vol=9&pit=5";
		mediaPlayer=new MediaPlayer();
		boolean isInternet=CheckIntent.isNetworkAvailable(getActivity());
		if(isInternet){
			try{
				mediaPlayer.setDataSource(url);
				mediaPlayer.prepareAsync();
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnCompletionListener(this);
			}catch(Exception e){
				e.printStackTrace();
				mediaPlayer.release();
				mediaPlayer=null;
				iv_read.setEnabled(true);
			}
		}else{
			mediaPlayer.release();
			mediaPlayer=null;
			iv_read.setEnabled(true);
			ToastUtil.show(getActivity(), R.string.not_net);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		//视图销毁时，释放资源
		try {
			// Releases only the player still held in mediaPlayer when the view goes away.
			if(mediaPlayer!=null){
				mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer=null;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	//音频加载完成
	@Override
	public void onPrepared(MediaPlayer mp) {
		try{
			mp.start();
		}catch(IllegalStateException e){
			e.printStackTrace();
		}
	}

	//播放结束监听
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Enabled before cleanup so that the icon can be tapped again even if stopping or
		// releasing throws.
		iv_read.setEnabled(true);
		try {
			if (mediaPlayer!=null){
				mp.stop();
				mp.reset();
				mp.release();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
