/*
 * Fetches the signed-in user's remembered words and shows them in an expandable, paged list. Each
 * row's phonetics and meaning are fetched separately, and a tapped word can be played as speech.
 * After the first reply, every key except "status" goes into words, and loadBaseData adds up to 15
 * placeholder beans to list and builds the adapter. Each bean then gets a background detail
 * request whose result is applied on the main thread through mHandler. When the list asks for
 * more, loadData waits 1.5 s and posts message 1, so loadMoreData appends the next 15 words, using
 * list's size as the index into words.
 */
package com.galvevo.fragment;

import android.annotation.SuppressLint;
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
import android.widget.TextView;

import com.galvevo.R;
import com.galvevo.adapter.ExpandAdapter;
import com.galvevo.entity.WordBean;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.CheckIntent;
import com.galvevo.util.HttpUtils;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.ToastUtil;
import com.galvevo.view.PagedListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 单词列表
 * */
public class FragmentHadFinish extends Fragment implements ExpandAdapter.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,PagedListView.ListViewLoadListener
{
	private ArrayList<String> words;
	private List<WordBean> list;
	private String token="";
	/**
	 * Created in setAdapter with one slot per entry in words, not per loaded bean, so rows added
	 * by later pages already have a flag; a row shows expanded while its slot is true.
	 */
	private boolean[] showControl; //控制每一项的展开状态
	private MediaPlayer mediaPlayer;
	private ExpandAdapter adapter;
	private TextView tv_wordsNumT;
	private PagedListView lv_today; //单词列表
	private PreferencesService mService;
	private boolean isPlaying=false;

	@SuppressLint("HandlerLeak")
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				adapter.notifyDataSetChanged();
				break;
			case 1:  //分页加载
				loadMoreData();
				break;
			default:
				break;
			}
		}
	};

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_words,null);
		mService=new PreferencesService(getActivity());
		// This cached token is the one getWordDetail sends; postRequestData reads the preference
		// again on its own.
		token=(String) mService.getPreferences().get("token");
		try{
			initViews(view);
			postRequestData();
		}catch (Exception e){
			e.printStackTrace();
		}
		return view;
	}

	private void postRequestData(){
		words=new ArrayList<>();
		RequestParams params=new RequestParams("https://api.vocab-app.example/app/rememberWords");
		params.addBodyParameter("token",(String) mService.getPreferences().get("token"));
		x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				try{
					String status="";
					JSONObject obj=new JSONObject(result);
					if (obj.has("status")){
						status=obj.getString("status");
					}
					// Status "99" ends every open screen and sends the user to log in again. Any
					// other reply is treated as a word map, and each top-level key except "status"
					// becomes one word in the order the JSON object returns its keys.
					if (status.equals("99")){
						ManageUtil.finishAll();
						ManageUtil.reLogin(getActivity());
					}else {
						Iterator it = obj.keys();
						String key;
						while (it.hasNext()){
							key = (String) it.next();
							if (!key.equals("status")){
								words.add(key);
							}
						}
						// Runs only after words is fully filled, because loadBaseData sizes its
						// first page from words.
						loadBaseData();  //加载基础数据
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				ToastUtil.show(getActivity(),R.string.load_fail);
			}

			@Override
			public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}
		});
	};

	//加载基础数据
	@SuppressLint("SetTextI18n")
	private void loadBaseData(){
		tv_wordsNumT.setText("单词数："+words.size()+"个");
		int size=words.size();
		// With no words, only the toast is shown, but setAdapter below still runs, so adapter and
		// showControl exist for later clicks and paging.
		if(size<=0){
			ToastUtil.show(getActivity(), "尚未有单词可获取..");
		}else if(size<=15){
			for (int i = 0; i <size; i++) {
				WordBean bean=new WordBean();
				String word=words.get(i);
				bean.setWord(word);
				bean.setDetail("");
				bean.setPhon("");
				// The bean is added before its detail request starts, so the posted update can
				// find it at the same index; empty phon and detail mark it as not yet fetched.
				list.add(bean);
				getWordDetail(i,word);
			}
		}else{
			for (int i = 0; i <15; i++) {
				WordBean bean=new WordBean();
				String word=words.get(i);
				bean.setWord(word);
				bean.setDetail("");
				bean.setPhon("");
				list.add(bean);
				getWordDetail(i,word);
			}
		}
		setAdapter();
	}


	//请求单词的详情
	private void getWordDetail(final int position,final String word){
		// A background thread does the request; the handler later replaces the bean at position,
		// so position must match the bean's index in list.
		final Map<String,String> map=new HashMap<>();
		map.put("token",token);
		map.put("word",word);
		new Thread(()->{
			try{
				String path="https://api.vocab-app.example/app/gainWords";
				String result=HttpUtils.isToString(HttpUtils.post(path, map));
				JSONObject obj=new JSONObject(result);
				String status="";
				if(obj.has("status")){
					status=obj.getString("status");
				}
				if(status.equals("99")){
					ManageUtil.reLogin(getActivity());
				}else{
					String en=obj.getString("en_pro");
					String us=obj.getString("us_pro");
					String array=obj.getString("explain");
					JSONArray jsonArray=new JSONArray(array);
					String detail="";
					for (int j = 0; j < jsonArray.length(); j++) {
						JSONObject job=(JSONObject) jsonArray.get(j);
						String prop=job.getString("prop");
						String content=job.getString("content");
						// Each explanation entry becomes prop followed by content on its own line,
						// so [{"prop":"n.","content":"cat"}] yields "n.cat\n".
						detail=detail+prop+content+"\n";
					}
					// The British and American phonetics are joined with two spaces between them.
					final String phon=en+"  "+us;
					final String fullDetail=detail;
					// The list is changed only on the handler's thread; the runnable is queued
					// before message 0, so the refresh it triggers sees the new values.
					mHandler.post(()->{
						WordBean bean=list.get(position);
						bean.setWord(word);
						bean.setPhon(phon);
						bean.setDetail(fullDetail);
						list.set(position,bean);
					});
					Message msg=new Message();
					msg.what=0;
					mHandler.sendMessage(msg);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}).start();
	}

	//设置适配器
	private void setAdapter() {
		try{
			showControl = new boolean[words.size()];
			adapter = new ExpandAdapter(getActivity(), list, showControl,this);
			lv_today.setAdapter(adapter);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void initViews(View view){
		list=new ArrayList<WordBean>();
		lv_today=(PagedListView)view.findViewById(R.id.lv_words);
		tv_wordsNumT=(TextView)view.findViewById(R.id.tv_wordsNum);
		lv_today.setListViewLoadInterface(this);
		// A row whose phonetics or meaning are still empty is fetched again, but the row toggles
		// right away and its text fills in when message 0 arrives.
		lv_today.setOnItemClickListener((parent,itemView,position,id)->{
			WordBean bean=list.get(position);
			if(bean.getPhon().equals("")||bean.getDetail().equals("")){
				getWordDetail(position, bean.getWord());
			}
			showControl[position]=!showControl[position];
			adapter.notifyDataSetChanged();   //刷新数据，展开或隐藏ListView某一项
		});
	}

	//点击发音
	@Override
	public void click(View v) {
		String word=(String) v.getTag();
		requestWordRead(word);
	}

	//发送请求，获取单词发音,传递流
	private void requestWordRead(String word){
		// While a clip is loading or playing, taps are ignored. The flag is set when a clip is
		// requested and cleared in onCompletion, and each tap builds a new player.
		if (!isPlaying){
			// Uri.encode escapes the word so that spaces or symbols do not break the query string.
			String url="http://tts.baidu.com/text2audio?idx=1&tex="+Uri.encode(word)+"&cuid=baidu_speech_demo&cod=2&lan=en&ctp=1&pdt=1&spd=3&per=0&vol=9&pit=5";
			boolean isInternet=CheckIntent.isNetworkAvailable(getActivity());
			if(isInternet){
				mediaPlayer=new MediaPlayer();
				isPlaying=true;
				try{
					mediaPlayer.setDataSource(url);
					mediaPlayer.prepareAsync();
					mediaPlayer.setOnPreparedListener(this);
					//播放结束监听
					mediaPlayer.setOnCompletionListener(this);
				}catch(Exception e){
					isPlaying=false;
					e.printStackTrace();
					mediaPlayer.release();
					mediaPlayer=null;
				}
			}else{
				ToastUtil.show(getActivity(), R.string.not_net);
				isPlaying=false;
			}
		}
	}


	@Override
	public void onDestroyView() {
		// Only the player still held in mediaPlayer is released here; clearing isPlaying lets a
		// recreated view play again.
		super.onDestroyView();
		//视图销毁时，释放资源
		try {
			if(mediaPlayer!=null){
				mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer=null;
			}
			isPlaying=false;
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	//异步加载完成
	@Override
	public void onPrepared(MediaPlayer mp) {
		try {
			isPlaying = true;
			mp.start();
		}catch (IllegalStateException e){
			e.printStackTrace();
		}
	}

	//MediaPlayer 播放结束监听
	@Override
	public void onCompletion(MediaPlayer mp) {
		try {
			// The player is released once its clip has finished or failed, and it cannot be
			// reused afterwards.
			if (mp!=null&&isPlaying){
				isPlaying=false;
				mp.stop();
				mp.reset();
				mp.release();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void loadData() {
		// Called by PagedListView when more rows are wanted; the one-shot timer task only sends
		// message 1, so the page itself is built on the handler's thread 1500 ms later.
		Timer timer=new Timer();
		TimerTask task=new TimerTask() {
			@Override
			public void run() {
				Message message=new Message();
				message.what=1;
				mHandler.sendMessage(message);
			}
		};
		timer.schedule(task, 1500);
	}

	//单词分页加载
	private void loadMoreData(){
		// The adapter's count is taken as the number of words already loaded, and the next page
		// starts at that index in words.
		int count=adapter.getCount();
		int size=words.size();
		//没有可加载的数据了
		if (size-count==0){
			loadComplete();
			return;
		}else {
			//剩余数据不足15个的加载全部剩余数据
			if (size-count<15){
				int left=size-count;
				for (int i = 0; i <left; i++) {
					int position=i+count;
					WordBean bean=new WordBean();
					String word=words.get(position);
					bean.setWord(word);
					bean.setDetail("");
					bean.setPhon("");
					list.add(bean);
					getWordDetail(position,word);
				}
				loadComplete();
			}else {
				//否则每次加载15条
				for (int i = 0; i <15; i++) {
					int position=i+count;
					WordBean bean=new WordBean();
					String word=words.get(position);
					bean.setWord(word);
					bean.setDetail("");
					bean.setPhon("");
					list.add(bean);
					getWordDetail(position,word);
				}
				loadComplete();
			}
		}
	}

	//加载完成
	private void loadComplete(){
		// Ends the list view's loading state before refreshing so the new rows appear.
		lv_today.onLoadComplete();
		adapter.notifyDataSetChanged();
	}

}
