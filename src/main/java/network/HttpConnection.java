/*
 * Performs one HTTP exchange for a NetEngine request described by a ConnectInfo. openConnection
 * sets up a GET or POST, optionally through an HTTP proxy. onHandleConnection sends any POST body
 * and reads the whole reply into a memory buffer. update turns that buffer into mInfo.revdata and
 * hands mInfo to the view handler. The connType bit flags steer each step, and a successful read
 * stores its connType in the static NetEngine.successConnType, which later connections read to
 * choose their timeout.
 */
package network;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import network.NetEngine.ConnectInfo;
import network.NetEngine.OnNetConnectListener;

import views.ViewTool;

public class HttpConnection implements OnNetConnectListener {
	
	public HttpConnection(ConnectInfo info) {
		mInfo = info;
		buffer = new ByteArrayOutputStream();
	}
	
	/**
	 * Reused chunk for copying the response; its 256 bytes bound each read, not the total size of
	 * the reply.
	 */
	private byte[] readBuff = new byte[256];
	private ConnectInfo mInfo;
	HttpURLConnection uc;
	BufferedOutputStream bos;
	BufferedInputStream bis;
	ByteArrayOutputStream buffer;
	
	@Override
	public void openConnection() throws IOException{
		URL url = new URL(mInfo.url);
		if((mInfo.connType & ConnectInfo.CONN_GPRS) == ConnectInfo.CONN_GPRS){///代理
			//通过代理连接，默认10.0.0.172:80
			String[] p = ViewTool.split((String) ViewTool.getSharedPreference(ViewTool.SHARED_NETWORKING, "ProxyAddres", 2, "10.0.0.172:80"), ":");
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(p[0], Integer.parseInt(p[1])));
			uc = (HttpURLConnection) url.openConnection(proxy);
        }else
        	uc = (HttpURLConnection) url.openConnection();
		//尚未有成功连接时使用3秒的超时时间
			if(NetEngine.successConnType==0)
				uc.setConnectTimeout(3*1000);
		uc.setDoInput(true);
		// Output is enabled for every request that is not GET, so a POST body can be written in
		// onHandleConnection.
		uc.setDoOutput((mInfo.connType & ConnectInfo.CONN_GET) != ConnectInfo.CONN_GET);
		///get方式
		if((mInfo.connType & ConnectInfo.CONN_GET) == ConnectInfo.CONN_GET){///GET
			uc.setRequestMethod("GET");
			uc.addRequestProperty("User-Agent", "J2me/MIDP2.0");
		}else{
			uc.setRequestMethod("POST");///默认post方式
	        uc.addRequestProperty("Host", url.getHost());///只取主机地址
	        uc.addRequestProperty("Content-Type", "application/octet-stream");
	        uc.addRequestProperty("Accept", "*/*");
	        uc.addRequestProperty("User-Agent", "J2me/MIDP2.0");
		}
		// Through the proxy, X-Online-Host repeats the target host alongside the request.
		if((mInfo.connType & ConnectInfo.CONN_GPRS) == ConnectInfo.CONN_GPRS) ///代理
            uc.addRequestProperty("X-Online-Host", url.getHost());
		uc.connect();
	}

	@Override
	public void onHandleConnection() throws IOException {
		// Opens lazily, so callers may go straight to this method.
		if(uc==null) openConnection();
		if((mInfo.connType & ConnectInfo.CONN_POST) == ConnectInfo.CONN_POST){  ///post数据
			bos = new BufferedOutputStream(uc.getOutputStream());
			bos.write(mInfo.posdata);
			Log.i("post data", mInfo.posdata.length+"");
			bos.flush(); 
            // 发送完成
		}
		bis = new BufferedInputStream(uc.getInputStream());
		Log.i("ContentLength", "ContentLength:"+uc.getContentLength());
		int ch = 0;
		// Loops until read signals end of stream; each chunk is appended, so buffer ends up
		// holding the full body.
		while ((ch = bis.read(readBuff)) > 0) {
			buffer.write(readBuff, 0, ch);
		}
		// Success sets connState to 200, resets the retry count connTimes and records this request
		// type for later timeouts.
		mInfo.connState = 200;//最终成功
		mInfo.connTimes = 0;
		NetEngine.successConnType = mInfo.connType;//记录可用的请求方式
	}

	@Override
	public void close() {
		// Each close sits in its own try, so a failure on one stream still lets the others and the
		// connection be closed.
		try {
			if (bos != null) bos.close();
		} catch (IOException e) { e.printStackTrace();}
		try {
			if (bis != null) bis.close();
		} catch (IOException e) { e.printStackTrace();}
        try {
        	buffer.reset();//试试是否能释放内存
        	buffer.close();
		} catch (IOException e) { e.printStackTrace();
		}catch(Exception e){e.printStackTrace();}
        uc.disconnect();
	}

	@Override
	public ConnectInfo getConnectInfo() {
		return mInfo;
	}

	@Override
	public boolean isConnecting() {
		return false;
	}

	@Override
	public void update(Handler h, boolean hasmore) {
		// For CONN_STK requests the body is decoded by NetEngine's code engine; if decoding
		// throws, msg and connState 300 record the failure and the message is still sent.
		if((mInfo.connType & ConnectInfo.CONN_STK) == ConnectInfo.CONN_STK){
			try {
				byte[] data = buffer.toByteArray();
				mInfo.revdata = NetEngine.getCodeEngine().decode(data);
			} catch (Exception e) {
				if(e != null){
					mInfo.msg = e.getMessage();
					mInfo.connState = 300;
				}
			}
		}else mInfo.revdata = buffer.toByteArray();
		mInfo.engineHandler = h;
		Message msg = new Message();
		// The view handler gets what 200, arg1 1 when more data follows, and mInfo as obj, which
		// also carries the engine handler h.
		msg.what = 200;
		msg.arg1 = hasmore?1:0;
		msg.obj = mInfo;
		if(mInfo.viewHandler!= null){///显示内容的处理接口
			mInfo.viewHandler.sendMessage(msg);
		}else NetEngine.clearConnection();
	}

	@Override
	public void setConnectInfo(ConnectInfo info) {
		mInfo = info;
	}
}
