/*
 * Accepts incoming chat connections on a TCP port, which is 1111 when 0 is given. ListenAndWait
 * opens a non-blocking ServerSocketChannel and starts a thread running WaitForConnection. That
 * thread binds the channel and polls accept() in a loop, passing each accepted channel to a new
 * ConnectionManager. StopListening closes the channel and sets the volatile Stop flag, and the
 * loop checks that flag to exit. ServerBind is created only by ListenAndWait, so it has to run
 * before the other methods.
 */
package com.eldaren.witalky;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

public class ListenAndGetSockets {

	int Port;
	private ServerSocketChannel ServerBind;
	/**
	 * Stop is volatile because StopListening writes it on the caller's thread while the listening
	 * thread reads it.
	 */
	private volatile boolean Stop = false;
	private Context context;
	private ArrayList<String> ClientOfClients;
	boolean MyBroadCastIsAllowed;
	private Handler mHandler = new Handler();
	
	public ListenAndGetSockets(int _Port,Context _context) {
		
		context = _context;
		
		// A port of 0 is replaced by 1111, so the listener always binds a fixed port.
		if (_Port != 0)
			Port = _Port;
		else
			Port = 1111;

	
	}

	Runnable mBindRunnable = new Runnable() {
		public void run() {
			try
			{
				if(!ServerBind.socket().isBound())
				{
				
					ServerBind.socket().bind(new InetSocketAddress(Port));
					if(!ServerBind.socket().isBound())
					{
						Thread.sleep(1000);
						ServerBind.socket().bind(new InetSocketAddress(Port));
					}
					if(!ServerBind.socket().isBound())
					{
						Thread.sleep(1000);
						ServerBind.socket().bind(new InetSocketAddress(Port));
					}
					new Thread(WaitForConnection).start();
				}
			}
			catch(Exception e)
			{
			}
		}
	};
	
	
	// Binds the server socket if needed and polls for incoming connections until stopped
	Runnable WaitForConnection = new Runnable() {
		public void run() {

			
			boolean isListening = true;
			while (isListening) {
				
				try {
					try {
						if(!ServerBind.socket().isBound())
							ServerBind.socket().bind(new InetSocketAddress(Port));
						if(!ServerBind.socket().isBound())
						{
							Thread.sleep(1000);
							ServerBind.socket().bind(new InetSocketAddress(Port));
						}
						if(!ServerBind.socket().isBound())
						{
							Thread.sleep(1000);
							ServerBind.socket().bind(new InetSocketAddress(Port));
							Thread.sleep(1000);
							// After a third failed bind, the loop starts over without calling
							// accept.
							continue;
						}
					} catch (Exception e) {
						e.printStackTrace();
						if(Stop)
							break;
						// Binding failed, as when the port is taken: try again in a second
						Thread.sleep(1000);
						continue;
					}
					
					// The channel is non-blocking, so accept returns null at once when no peer is
					// waiting, and the loop polls instead of waiting.
					SocketChannel NewSocket = ServerBind.accept();
					if (NewSocket != null) {

						ConnectionManager mConnectionManager = new ConnectionManager(NewSocket, "", 0, "", "", "", context,null,false);
						// The constructor starts the connection's own threads; run() does
						// nothing.
						mConnectionManager.run();
					}
					// The loop sleeps 2 ms between polls. Stop is checked after each accept, so a
					// stop request ends the loop on the next pass.
					if(!Stop)
						Thread.sleep(2);
					else
						break;
				} catch (Exception e) {
					e.printStackTrace();
					// This catch handles errors outside the bind block, such as an accept on a
					// closed channel. Stop ends the loop; otherwise the channel is bound again and
					// the loop waits 500 ms.
					if(Stop)
						break;
					try {
						ServerBind.socket().bind(new InetSocketAddress(Port));
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	};
	
	public void ListenAndWait() {

		Stop = false;
		try {
			ServerBind = ServerSocketChannel.open();
		
			// The channel is switched to non-blocking before the listening thread starts, so the
			// thread's accept calls never block.
			ServerBind.configureBlocking(false);

		} catch (Exception e) {
			e.printStackTrace();
		}
			new Thread(WaitForConnection).start();

	}

	public void StopListening() {

		try {
			ServerBind.close();
			Stop = true;

		} catch (Exception e) {
		}

	}

}
