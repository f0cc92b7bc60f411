/*
 * Carries one request over a plain TCP socket. onHandleConnection connects to the host and port
 * taken from the request URL, writes posdata when the POST bit is set, and reads until the server
 * ends the stream. update then turns the collected bytes into revdata, decoding through the
 * engine's code engine when the STK bit is set, and posts message 200 to the request's view
 * handler. setConnectInfo must be called before either method, and close releases the streams and
 * the socket afterwards.
 */
package network;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;

public class SocketConnection implements NetEngine.OnNetConnectListener{
	private NetEngine.ConnectInfo mInfo;
	/**
	 * The reply is read in chunks of at most 256 bytes.
	 */
	private byte[] readBuff=new byte[256];
	Socket sock = new Socket();
	BufferedOutputStream bos;
	BufferedInputStream bis;
	/**
	 * Holds the whole reply until update consumes it.
	 */
	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	
	public void openConnection() throws IOException {
		
	}
	
	public void onHandleConnection() throws IOException {
		URL url = new URL(this.mInfo.url);
		// URL.getPort returns -1 when the URL has no explicit port, which InetSocketAddress
		// rejects, so the URL must name one.
		SocketAddress sockaddr=new InetSocketAddress(url.getHost(), url.getPort());
		int ch = 0;
		// connect is called without a timeout, so it blocks until the connection succeeds or
		// fails.
		sock.connect(sockaddr);
        bos = new BufferedOutputStream(sock.getOutputStream()); 
        if((mInfo.connType & NetEngine.ConnectInfo.CONN_POST)==NetEngine.ConnectInfo.CONN_POST){
        	bos.write(mInfo.posdata);
        	Log.i("post data", ""+mInfo.posdata.length);
        	bos.flush();
        }
        bis = new BufferedInputStream(sock.getInputStream());
        // read returns -1 at end of stream, which ends the loop. For example, a 600-byte reply
        // arrives as 256, 256 and 88 bytes.
        while((ch = bis.read(readBuff))>0){
        	buffer.write(readBuff, 0, ch);
        }
        // Set only after the full reply has been read. If anything throws first, connState is left
        // for the caller to set.
        mInfo.connState = 200;
	}
	
	public void close() {
		try{
			if(bos != null)
				bos.close();
		}
		catch(IOException e){
			e.printStackTrace();
		}
		
		try{
			if(bis != null)
				bis.close();
		}
		catch(IOException e){
			e.printStackTrace();
		}
		
		try{
			// The socket is closed even when it never connected.
			sock.close();
		}
		catch(IOException e){
			e.printStackTrace();
		}
	}

	@Override
	public void setConnectInfo(NetEngine.ConnectInfo info) {
		this.mInfo = info;
	}
	@Override
	public NetEngine.ConnectInfo getConnectInfo() {
		return mInfo;
	}
	
	@Override
	public boolean isConnecting() {
		return false;
	}

	@Override
	public void update(Handler h, boolean hasmore) {
		// STK responses go through the shared code engine. If decoding throws, revdata keeps
		// whatever it held before and connState becomes 300.
		if((mInfo.connType & NetEngine.ConnectInfo.CONN_STK) == NetEngine.ConnectInfo.CONN_STK){
			try {
				byte[] data = buffer.toByteArray();
				Log.i("src data", "src data:"+data.length);
				mInfo.revdata = NetEngine.getCodeEngine().decode(data);
				Log.i("encode data", "encode data:"+mInfo.revdata.length);
			} catch (Exception e) {
				Log.i("update( )", "decode exception");
				e.printStackTrace();
				mInfo.msg = e.getMessage();
				mInfo.connState = 300;
			}
		}
		else{
			mInfo.revdata = buffer.toByteArray();
		}
		//return data handle
		mInfo.engineHandler = h;
		Message msg=new Message();
		msg.what=200;
		// arg1 is 1 when more requests were pending as the reply arrived.
		msg.arg1 = hasmore ? 1 : 0;
		msg.obj=mInfo;
		mInfo.viewHandler.sendMessage(msg);
	}
}
