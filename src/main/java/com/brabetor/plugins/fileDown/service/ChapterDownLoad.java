/*
 * Downloads every app archive of one chapter on its own thread, resuming each from its stored byte
 * count with an HTTP Range request, then unzips it into a folder named after the app and deletes
 * the archive. run holds a lock shared by all instances, so only one chapter downloads at a time.
 * It caches the book cover, loads the chapter and its apps from the DAO, and calls downLoad for
 * each app in turn. Progress goes to the DAO and, through reportProgress, to the JavaScript
 * callback, which stays open for repeated messages. pause sets the state flag that both loops
 * poll, then waits for the lock.
 */
package com.brabetor.plugins.fileDown.service;

import android.content.Context;

import com.brabetor.plugins.fileDown.bean.App;
import com.brabetor.plugins.fileDown.bean.Book;
import com.brabetor.plugins.fileDown.bean.Chapter;
import com.brabetor.plugins.fileDown.db.BaseDAO;
import com.brabetor.plugins.fileDown.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterDownLoad extends Thread{
	  
	private final int INIT = 1;//下载任务初始化
	private final int DOWNLOADING = 2;//正在下载
	private final int PAUSE = 3;//下载暂停
	/**
	 * Static, so every instance shares it: a second chapter thread blocks in run until the first
	 * one finishes.
	 */
	private final static Object lock = new Object();//The named code block is used to solve the multithreaded access problem. 
	
	/**
	 * Volatile so that a value set by pause on another thread is seen by the loops in run and
	 * downLoad without taking the lock.
	 */
	private volatile int STATE=INIT;//下载状态
	private String user_id;//用户ID
	private String book_id;//图书ID
	private String chapter_id;//章节ID
	private CallbackContext callbackContext =null;//回调
	private Chapter chapter;//章节实体
	private List<App> appList;//应用列表
	private BaseDAO dao;
	
	public ChapterDownLoad(final Context context,final String user_id,final String book_id,final String chapter_id,final CallbackContext callbackContext,final BaseDAO dao){
		this.user_id=user_id;
		this.book_id=book_id;
		this.chapter_id=chapter_id;
		this.callbackContext=callbackContext;
		this.dao = dao;
	}
	
	@Override
	public void run() {
		  synchronized (lock){//The named code block is used to solve the multithreaded access problem. 
			try { 
				String rootPath = dao.getRootPath();
				String chapterDir = rootPath + File.separator+user_id +File.separator+book_id + File.separator+chapter_id;
				// Rejects ids that would lead out of the root, such as a chapter id of "..",
				// before any folder or file is created.
				requireWithin(new File(rootPath + File.separator), new File(chapterDir));
				downLoadBookCover(user_id,book_id);
				// chapter must be set before the first reportProgress call, which adds to its
				// downloaded count.
				chapter = dao.getChapterByUserIdAndChapterId(user_id,chapter_id);
				appList = dao.getDownloadAppForChapter(chapter_id,user_id);
				// Starts true, so a chapter with no apps in the list is marked complete at once;
				// the loop clears it first, so a pause before the first download leaves it false.
				boolean over = true;
				for (App app : appList) {
					over=false;
					if(STATE == PAUSE){
						break;
					}
					// Apps are fetched in list order and the loop stops at the first false result,
					// which comes from a pause mid-transfer; the remaining apps keep their stored
					// progress.
					over = downLoad(app.getUrl(), chapterDir,  app.getApp_id()+".zip", app.getDownloaded(), app.getTotal(), app.getApp_id(), user_id);
					if(!over){
						break;
					}
				}
				if (over) {
					dao.updateChapterDownloadCompleted(user_id, chapter_id);
					// A zero delta leaves the count unchanged and only sends completed as 1.
					reportProgress(0,true);
				}
				if(callbackContext!=null){
					// Both outcomes go in one message, e.g. "stop::over:false,pause:true" after a
					// pause.
					callbackContext.success("stop::over:"+over+",pause:"+(STATE==PAUSE));
				}
			} catch (Exception e) {
				if(callbackContext!=null){
					callbackContext.error("task error:"+e.getMessage());
				}
			}
		  }
	}
	 
	/**下载图书的封面
	 * @param user_id
	 * @param book_id
	 */
	public void downLoadBookCover(String user_id,String book_id){
		Book book = dao.getBookByUserIdAndBookId(user_id,book_id);
    	String cover = book.getCover();
    	// Only a non-empty cover that is not already a data URI is converted, so a later run does
    	// not convert it again.
    	if(cover !=null&&!"".equals(cover)&&!cover.startsWith("data:image")){
    		String baseString = FileUtil.ImageToBase64(cover);
    		if(!"".equals(baseString)){
    			dao.updateBookCover(user_id,book_id,"data:image/jpeg;base64,"+baseString);
    		}
    	}
	}
	
	public boolean downLoad(String downLoadURL, String downLoadDir, String saveFileName,long startPoint, long total, String app_id,String user_id) {
		HttpURLConnection httpUrl = null;
		RandomAccessFile randomAccessFile = null;
		InputStream is = null;
		try {
			// Both the archive and its unzip folder must stay inside the chapter folder, which
			// rejects app ids that climb out of it.
			requireWithin(new File(downLoadDir), new File(downLoadDir + File.separator + saveFileName));
			requireWithin(new File(downLoadDir), new File(downLoadDir + File.separator + app_id));
			// 初始化下载文件，设置下载的路径以及文件名
			init(downLoadDir, saveFileName);
			// When the stored count already reaches the total, no request is made and the archive
			// already on disk is unzipped directly.
			if (startPoint < total) {
				URL url = new URL(downLoadURL);
				httpUrl = (HttpURLConnection) url.openConnection();
				// 设置连接超时为5秒
				httpUrl.setConnectTimeout(5000);
				// A stalled transfer ends in an error instead of holding the lock forever.
				httpUrl.setReadTimeout(5000);
				// 设置请求类型为Get类型
				httpUrl.setRequestMethod("GET");
				// 从已下载的位置继续获取服务器数据
				httpUrl.setRequestProperty("Range", "bytes=" + startPoint + "-");
				// A server that ignores Range answers 200 with the whole file: it is written from the
				// start, and the bytes counted before are taken off the stored progress.
				if (startPoint > 0 && httpUrl.getResponseCode() == HttpURLConnection.HTTP_OK) {
					dao.updateAppOrChapterDownloaded(user_id,chapter_id,app_id,(int) -startPoint);
					reportProgress((int) -startPoint,false);
					startPoint = 0;
				}
				String fileName = downLoadDir + File.separator + saveFileName;
				randomAccessFile = new RandomAccessFile(fileName, "rwd");
				// The seek matches the start of the body, so resumed bytes land after the ones
				// already on disk.
				randomAccessFile.seek(startPoint);
				is = httpUrl.getInputStream();
				byte[] buffer = new byte[1024 * 256];
				int len = 0;int size=0;
				long time = System.currentTimeMillis();
				while ((len = is.read(buffer)) != -1) {
					// Bytes written since the last flush are not added to the stored progress when
					// a pause returns here.
					if(STATE == PAUSE){
						return false;
					}
					randomAccessFile.write(buffer, 0, len);
					size+=len;
					// Progress is flushed to the DAO and the callback about once a second at most;
					// every buffer read in between is summed in size.
					if(System.currentTimeMillis()-time>1000){
						dao.updateAppOrChapterDownloaded(user_id,chapter_id,app_id,size);
						reportProgress(size,false);
						size = 0;
						time = System.currentTimeMillis();
					}
				}
				// Sends the remainder read since the last flush.
				if(size>0){
					dao.updateAppOrChapterDownloaded(user_id,chapter_id,app_id,size);
					reportProgress(size,false);
				}
			}
			// 把已下载的文件解压
			FileUtil.upZipFile(new File(downLoadDir + File.separator + saveFileName), downLoadDir + File.separator + app_id);
			// 解压完成以后删除zip文件
			FileUtil.deleteFile(new File(downLoadDir + File.separator + saveFileName));
			dao.updateAppDownloadCompleted(user_id,app_id);
			return true;
		} catch (Exception ex) {
			if (callbackContext != null) {
				callbackContext.error("download error:" + ex.getMessage());
			}
			// Rethrown so run stops the chapter; the finally block closes the stream, the file and
			// the connection whether or not this is reached.
			throw new RuntimeException(ex);
		}finally{
			try{
				if(is!=null){
					is.close();
				}
				if(randomAccessFile!=null){
					randomAccessFile.close();
				}
				if(httpUrl!=null){
					httpUrl.disconnect();
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Compares canonical paths, so ".", ".." and symbolic links are resolved first. The separator
	 * on both sides keeps a sibling such as /root2 from passing for /root, while a target equal to
	 * the base passes, since /root/ starts with /root/. Example: base /root and target
	 * /root/u/../../x become /root/ and /x/, so an IOException is thrown.
	 */
	private static void requireWithin(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		String targetPath = target.getCanonicalPath() + File.separator;
		if (!targetPath.startsWith(basePath)) {
			throw new IOException("path outside download directory: " + target.getPath());
		}
	}

	/**
	 * 暂停下载
	 */
	public void pause() {
		// Set before the lock is taken, because the running loop only stops once it sees the flag;
		// the empty block then waits until that run releases the static lock, whichever instance
		// holds it.
		STATE=PAUSE;
		synchronized (lock){//The named code block is used to solve the multithreaded access problem. 

		}
	}

	/**
	 * 初始化下载的内容
	 * 
	 * @param downLoadDir
	 *            下载文件目录
	 * @param saveFileName
	 *            下载文件名
	 */
	public void init(String downLoadDir, String saveFileName) {
		// Creates the file and any missing parent folders but leaves an existing partial file as
		// it is, so a resume keeps its bytes; opening and closing it in "rwd" mode checks that it
		// can be written. Any failure is reported and thrown as RuntimeException.
		try {
			// 创建目录文件
			String fileName = downLoadDir + File.separator + saveFileName;
			// 下载文件
			File f = new File(fileName);
			if (!f.exists()) {
				// 创建路径
				if (!f.getParentFile().exists()) {
					f.getParentFile().mkdirs();
				}
				// 创建文件
				f.createNewFile();
			}
			// 随机文件对象
			RandomAccessFile raf = new RandomAccessFile(f, "rwd");
			raf.close();
		} catch (Exception e) {
			if (callbackContext != null) {
				callbackContext.error("file error:" + e.getMessage());
			}
			throw new RuntimeException("文件下载路径初始化异常");
		}
	}

	/**上报下载进度的
	 * @param size 已下载的字节数
	 * @throws JSONException
	 */
	private void reportProgress(int size,boolean completed) throws JSONException {
		// Keeps a running total in memory; a negative size removes bytes, e.g. downloaded 5000
		// with size -1000 gives 4000.
		chapter.setDownloaded(chapter.getDownloaded() + size);
		JSONObject obj = new JSONObject();
		obj.put("downloaded", chapter.getDownloaded());
		obj.put("total", chapter.getTotal());
		obj.put("completed", completed?1:0);
		PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
		// Keeps the JavaScript callback open so later progress and the final message from run
		// still reach it.
		result.setKeepCallback(true);
		this.callbackContext.sendPluginResult(result);
	}
}
