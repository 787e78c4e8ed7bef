/*
 * Fetches exam data for the App over HTTP with xUtils and turns it into parallel lists. Each
 * public method posts the token to the same endpoint; the previous and simulation methods also
 * send a fixed categoryid. A JSON object reply is read as a status message, and status "99" opens
 * LoginActivity. A JSON array reply is split element by element into six lists, stored together in
 * a map passed to one App setter and announced by a "HASHMAP" broadcast whose extra names the set;
 * a JSON error or request error sends that broadcast with error -1 instead. Two private helpers
 * write and read strings in app-private files.
 */
package com.galvevo.mode;

import android.content.Context;
import android.content.Intent;

import com.galvevo.App;
import com.galvevo.activity.LoginActivity;
import com.galvevo.entity.FileInfo;
import com.galvevo.entity.HuiFang;
import com.galvevo.entity.PartA;
import com.galvevo.entity.PartB;
import com.galvevo.entity.PartC;
import com.galvevo.entity.StringInfo;
import com.galvevo.util.JSONParser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class MucoData {
	/**
	 * 获取所有答案
	 */
	public static void getAllData(final App app, final Context context, String mToken) {
		// Each call makes fresh lists that its own callback captures, so overlapping calls do not
		// share lists.
		final Map<String, ArrayList> fileMap = new HashMap<>();
		final ArrayList<StringInfo> infos = new ArrayList<>();
		final ArrayList<PartA> partAs = new ArrayList<>();
		final ArrayList<PartB> partBs = new ArrayList<>();
		final ArrayList<PartC> partCs = new ArrayList<>();
		final ArrayList<FileInfo> fileInfos = new ArrayList<>();
		final ArrayList<HuiFang> huiFangs = new ArrayList<>();
		RequestParams params = new RequestParams("https://api.exam.example/app/kaoti2");
		params.setAutoResume(true);
		// Both timeouts are 30000 ms, which is 30 seconds each.
		params.setReadTimeout(30000);
		params.setConnectTimeout(30000);
		params.addBodyParameter("token", mToken);
		x.http().post(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				try{
					// nextValue reads only the first JSON value, telling an object reply from an
					// array reply before the full parse; a reply that is not JSON throws a
					// JSONException here.
					Object jsonTokener = new JSONTokener(result).nextValue();
					if(jsonTokener instanceof JSONObject){
						JSONObject jsObj = new JSONObject(result);
						// Defaults to empty, so an object without status matches nothing; only
						// "99" triggers an action, and any other object reply ends the call with
						// no broadcast.
						String statusInfo="";
						if(jsObj.has("status")){
							statusInfo=jsObj.getString("status");
						}
						if(statusInfo.equals("99")){
							Intent intent = new Intent(context,LoginActivity.class);
							context.startActivity(intent);
						}
					}else{
						JSONArray jsonArray = new JSONArray(result);
						for (int i = 0; i < jsonArray.length(); i++) {
							// Every element must be a JSON object for this cast; index i in all
							// six lists comes from the same element, so the lists stay aligned and
							// equal in length.
							JSONObject obj = (JSONObject) jsonArray.get(i);
							StringInfo info = JSONParser.parseStringInfo(obj);
							PartA partA = JSONParser.parsePartA(obj);
							PartB partB = JSONParser.parsePartB(obj);
							PartC partC = JSONParser.parsePartC(obj);
							FileInfo fileInfo = JSONParser.parseFileInfo(obj);
							HuiFang huiFang = JSONParser.parseHuiFang(obj);
							infos.add(info);
							partAs.add(partA);
							partBs.add(partB);
							partCs.add(partC);
							fileInfos.add(fileInfo);
							huiFangs.add(huiFang);
						}
						// An empty array still stores six empty lists and sends the success
						// broadcast.
						fileMap.put("text", infos);
						fileMap.put("partA", partAs);
						fileMap.put("partB", partBs);
						fileMap.put("partC", partCs);
						fileMap.put("file", fileInfos);
						fileMap.put("huifang", huiFangs);
						// The map is stored before the broadcast, so a receiver reacting to the
						// "all" extra can already read it from the App.
						app.setAllMap(fileMap);

						Intent intent = new Intent("HASHMAP");
						intent.putExtra("all", true);
						// Sent through the Context rather than a LocalBroadcastManager, so
						// receivers must register with a Context to hear it.
						context.sendBroadcast(intent);
					}
				}catch (JSONException e){
					// A parse failure is printed and reported with the same error extra as
					// onError.
					e.printStackTrace();
					Intent intent = new Intent("HASHMAP");
					intent.putExtra("error", -1);
					context.sendBroadcast(intent);
				}

			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// Request failures send the same error extra as parse failures, so receivers
				// cannot tell the two apart.
				Intent intent = new Intent("HASHMAP");
				intent.putExtra("error", -1);
				context.sendBroadcast(intent);

			}

			// Cancellation sends no broadcast, so listeners hear nothing about a cancelled
			// request.
			@Override
			public void onCancelled(CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}
		});

	}

	/**
	 * 获取往年真题答案
	 */
	public static void getPreviousData(final App app, final Context context, String mToken) {
		final Map<String, ArrayList> fileMap = new HashMap<>();
		final ArrayList<StringInfo> infos = new ArrayList<>();
		final ArrayList<PartA> partAs = new ArrayList<>();
		final ArrayList<PartB> partBs = new ArrayList<>();
		final ArrayList<PartC> partCs = new ArrayList<>();
		final ArrayList<FileInfo> fileInfos = new ArrayList<>();
		final ArrayList<HuiFang> huiFangs = new ArrayList<>();
		RequestParams params = new RequestParams("https://api.exam.example/app/kaoti2");
		params.setAutoResume(true);
		params.setReadTimeout(30000);
		params.setConnectTimeout(30000);
		params.addBodyParameter("token", mToken);
		// This fixed categoryid is the only request difference from getAllData; the result goes to
		// setPreviousMap and is announced with the "previous" extra.
		params.addBodyParameter("categoryid", "f1a4a379149f4a2c9bfb5430398023b4");
		x.http().post(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				try{
					Object jsonTokener = new JSONTokener(result).nextValue();
					if(jsonTokener instanceof JSONObject){
						JSONObject jsObj = new JSONObject(result);
						String statusInfo="";
						if(jsObj.has("status")){
							statusInfo=jsObj.getString("status");
						}
						if(statusInfo.equals("99")){
							Intent intent = new Intent(context,LoginActivity.class);
							context.startActivity(intent);
						}
					}else{
						JSONArray jsonArray = new JSONArray(result);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = (JSONObject) jsonArray.get(i);
							StringInfo info = JSONParser.parseStringInfo(obj);
							PartA partA = JSONParser.parsePartA(obj);
							PartB partB = JSONParser.parsePartB(obj);
							PartC partC = JSONParser.parsePartC(obj);
							FileInfo fileInfo = JSONParser.parseFileInfo(obj);
							HuiFang huiFang = JSONParser.parseHuiFang(obj);
							infos.add(info);
							partAs.add(partA);
							partBs.add(partB);
							partCs.add(partC);
							fileInfos.add(fileInfo);
							huiFangs.add(huiFang);
						}
						fileMap.put("text", infos);
						fileMap.put("partA", partAs);
						fileMap.put("partB", partBs);
						fileMap.put("partC", partCs);
						fileMap.put("file", fileInfos);
						fileMap.put("huifang", huiFangs);
						app.setPreviousMap(fileMap);
						Intent intent = new Intent("HASHMAP");
						intent.putExtra("previous", true);
						context.sendBroadcast(intent);
					}
				}catch (JSONException e){
					e.printStackTrace();
					Intent intent = new Intent("HASHMAP");
					intent.putExtra("error", -1);
					context.sendBroadcast(intent);
				}

			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Intent intent = new Intent("HASHMAP");
				intent.putExtra("error", -1);
				context.sendBroadcast(intent);

			}

			@Override
			public void onCancelled(CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}
		});

	}

	/**
	 * 获取模拟测试答案
	 */
	public static void getSimulationData(final App app, final Context context, String mToken) {
		final Map<String, ArrayList> fileMap = new HashMap<>();
		final ArrayList<StringInfo> infos = new ArrayList<>();
		final ArrayList<PartA> partAs = new ArrayList<>();
		final ArrayList<PartB> partBs = new ArrayList<>();
		final ArrayList<PartC> partCs = new ArrayList<>();
		final ArrayList<FileInfo> fileInfos = new ArrayList<>();
		final ArrayList<HuiFang> huiFangs = new ArrayList<>();
		RequestParams params = new RequestParams("https://api.exam.example/app/kaoti2");
		params.setAutoResume(true);
		params.setReadTimeout(30000);
		params.setConnectTimeout(30000);
		params.addBodyParameter("token", mToken);
		// Same flow as getPreviousData with a different fixed categoryid; the result goes to
		// setSimulationMap under the "simulation" extra.
		params.addBodyParameter("categoryid", "2b14a57f54434eaa964fc8de9d2c14c9");
		x.http().post(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				try{
					Object jsonTokener = new JSONTokener(result).nextValue();
					if(jsonTokener instanceof JSONObject){
						JSONObject jsObj = new JSONObject(result);
						String statusInfo="";
						if(jsObj.has("status")){
							statusInfo=jsObj.getString("status");
						}
						if(statusInfo.equals("99")){
							Intent intent = new Intent(context,LoginActivity.class);
							context.startActivity(intent);
						}
					}else{
						JSONArray jsonArray = new JSONArray(result);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = (JSONObject) jsonArray.get(i);
							StringInfo info = JSONParser.parseStringInfo(obj);
							PartA partA = JSONParser.parsePartA(obj);
							PartB partB = JSONParser.parsePartB(obj);
							PartC partC = JSONParser.parsePartC(obj);
							FileInfo fileInfo = JSONParser.parseFileInfo(obj);
							HuiFang huiFang = JSONParser.parseHuiFang(obj);
							infos.add(info);
							partAs.add(partA);
							partBs.add(partB);
							partCs.add(partC);
							fileInfos.add(fileInfo);
							huiFangs.add(huiFang);
						}
						fileMap.put("text", infos);
						fileMap.put("partA", partAs);
						fileMap.put("partB", partBs);
						fileMap.put("partC", partCs);
						fileMap.put("file", fileInfos);
						fileMap.put("huifang", huiFangs);
						app.setSimulationMap(fileMap);

						Intent intent = new Intent("HASHMAP");
						intent.putExtra("simulation", true);
						context.sendBroadcast(intent);
					}
				}catch (JSONException e){
					e.printStackTrace();
					Intent intent = new Intent("HASHMAP");
					intent.putExtra("error", -1);
					context.sendBroadcast(intent);
				}

			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Intent intent = new Intent("HASHMAP");
				intent.putExtra("error", -1);
				context.sendBroadcast(intent);

			}

			@Override
			public void onCancelled(CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}
		});
	}

	/*
	 *
	 * 通过字符串来存储对象到File，读取String字符串，然后再解析，这样一个过程；这里void类型，仅仅执行过程；
	 *
	 */
	private static void writeStringInfo(Context context, String fileName, String JsonString) {
		FileOutputStream fis = null;
		try {
			// MODE_APPEND adds to the end of an existing file, so repeated writes to one name run
			// together; ".txt" is added to the name, and the bytes use the platform default
			// charset.
			fis = context.openFileOutput(fileName + ".txt", Context.MODE_APPEND);
			fis.write(JsonString.getBytes());
			fis.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String readStringInfo(Context context, String fileName) {
		FileInputStream fis = null;
		String jsonString = null;
		try {
			fis = context.openFileInput(fileName + ".txt");
			// The buffer is sized from available() and filled with a single read; the method
			// returns null when the file cannot be opened or read.
			byte[] buffer = new byte[fis.available()];
			fis.read(buffer);
			jsonString = new String(buffer);
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return jsonString;
	}
}
