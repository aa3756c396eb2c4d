package com.torvazo.btaf.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;

import com.torvazo.btaf.items.StorageEntry;
import com.torvazo.btaf.transfer.BluetoothHelper;
import com.torvazo.common.AppUtils;
import com.torvazo.common.Logger;
import com.torvazo.common.ReflectionUtils;
import com.torvazo.common.StorageFile;
import com.iodroidapps.btaf.R;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton that accepts Bluetooth connections and keeps one ClientHandler per remote
 * MAC address, reporting state to the UI through numbered Handler messages.
 */
public class BluetoothServer
{
	public static final String logTag = BluetoothServer.class.getName();
	
	private static BluetoothServer instance;
	
	/** Used to handle UI updates from different threads. */
	private Handler handler;
	
	private Context context;
	
	/** Paired and connected clients; these are a <code>mac_address => ClientHandler</code> pairs.
	*	The <code>mac_address</code> is the key. Each <code>ClientHandler</code> object is the 
	* 	value. The accept thread adds to it while other threads read it, so every access is
	* 	synchronized and it is walked over a copy. */
	private final Map<String, ClientHandler> sessions = 
			Collections.synchronizedMap(new HashMap<String, ClientHandler>());
	
	/** Status: <code>true</code> - the server socket could not be created. */
	private boolean unavailable;
	
	/** Listen for incoming file transfer connections. */
	private AcceptThread acceptThread;
	
	private BluetoothServerSocket serverSocket;
	
	/** This server is stopped if true. */
	private boolean stopped;
	
	/** Mute the file transfer notifications. */
	public static boolean silent;
	
	public static boolean enabled;
	
	
	/**
	* Get the singleton instance of this server. 
	* @param context The context.
	* @param handler Communicate messages to the UI thread.
	* @return An instance of this server.
	*/
	public static BluetoothServer init(final Context context, Handler handler)
	{
		// The instance is created once, but every call replaces the context and handler, so
		// messages always go to the most recent caller.
		if(instance == null)
		{
			instance = new BluetoothServer();			
		}
		
		instance.context = context;
		instance.handler = handler;
		
		return instance;
	}
	
	private BluetoothServer()
	{}
	
	
	/**
	* Get the stored clients that have opened an active socket.
	* @return A collection of <code>ClientHandler</code> objects.
	*/
	public List<ClientHandler> getActiveSessions()
	{
		// Only clients already marked connected are returned; getPendingSessions returns the rest.
		List<ClientHandler> clients = new ArrayList<ClientHandler>();
		for(ClientHandler client : new ArrayList<ClientHandler>(sessions.values()))
		{
			// Each client is rebound to the current handler, so its progress and state messages
			// reach the screen asking for the list.
			client.setHandler(handler);
			
			if(client.isConnected())
			{
				clients.add(client);
			}
		}
		
		return clients;
	}
	
	/**
	* Get the stored clients their sessions are starting. 
	* @return A collection of <code>StorageEntry</code> objects.
	*/
	public List<StorageEntry> getPendingSessions()
	{
		List<StorageEntry> clients = new ArrayList<StorageEntry>();
		
		for(Map.Entry<String, ClientHandler> pair : 
				new ArrayList<Map.Entry<String, ClientHandler>>(sessions.entrySet()))
		{
			ClientHandler client = pair.getValue();
			client.setHandler(handler);
			
			if(!client.isConnected())
			{
				clients.add(client.toInfo());
			}
		}
		
		return clients;
	}
	
	/** 
	* Disconnect all paired devices on a separate thread. 
	*/
	public void disconnectAll()
	{		
		new Thread(new Runnable() 
		{	
			@Override
			public void run() 
			{
				// This runs off the calling thread because closing each client socket is blocking
				// I/O. Each cancel ends in removeSession on the handler's thread, so a copy is walked.
				for(ClientHandler client : new ArrayList<ClientHandler>(sessions.values()))
				{
					client.cancel();
				}				
			}
			
		}).start();
	}
	
	/**
	* Verify if a MAC Address exists in the stored paired clients.
	* @param address The MAC address.
	* @return <code>true</code> if <code>address</code> exists in the stored paired clients.
	*/
	public boolean hasSession(String address)
	{
		return sessions.containsKey(address);
	}
	
	/**
	* Get the data of a paired client.
	* @param address The devices mac address.
	* @return A <code>ClientHandler</code> object or <code>null</code>.
	*/
	public ClientHandler getSession(String address)
	{
		return sessions.get(address);
	}
	
	/**
	* Remove the data from a paired client already stored.
	* @param address The MAC address.
	*/
	public void removeSession(String address)
	{
		// Message 8 is sent only when this removal empties the map; removing an unknown address
		// from an already empty map still sends it.
		sessions.remove(address);
		
		if(sessions.isEmpty())
		{
			// No clients left
			handler.obtainMessage(8).sendToTarget();
		}
	}
	
	
	public boolean isServerRunning()
	{
		// acceptThread is cleared in the accept thread's finally block, so this is true from
		// startServer until that thread exits.
		return acceptThread != null;
	}
	
	public boolean isUnavailable() 
	{
		return unavailable;
	}

	public void setUnavailable(boolean unavailable) 
	{
		this.unavailable = unavailable;
	}
	
	
	public void startServer()
	{
		// startServer cannot run twice; a second call before the accept thread exits throws.
		if(isServerRunning())
		{
			throw new IllegalStateException("The server is running");
		}
		
		stopped = false;
		unavailable = false;
		
		// Listen for incoming file transfer requests
		acceptThread = new AcceptThread();
		acceptThread.start();
	}
	
	/**
	* Stop the server and close its listening socket.
	*/
	public void stopServer()
	{
		if(!stopped)
		{
			stopped = true;
			
			// Closing the listening socket makes a blocked accept() throw, so the accept loop
			// wakes up and sees stopped.
			closeServerSocket();
		}
	}
	
	private void closeServerSocket()
	{
		BluetoothServerSocket listening = serverSocket;
		serverSocket = null;
		if(listening != null)
		{
			try 
			{
				listening.close();
			}
			catch (IOException e) 
			{}
		}
	}
	
	////////////////////////////////////////////////////////////////////////
	///  Server thread 
	////////////////////////////////////////////////////////////////////////
	private class AcceptThread extends Thread
	{
		/**
		 * A value of -1 means no SDP record was registered, so removeService has nothing to
		 * remove.
		 */
		private int recordHandle = -1;
		private Object sdpService;
		
		
		@Override
		public void run()
		{			
			// Server state changed
			handler.obtainMessage(1).sendToTarget();
			
			try
			{
				// Create a new listening server socket
				
				serverSocket = createServerSocket();
				
				// A null socket means every channel and the fallback failed; unavailable stays
				// true until the next startServer.
				if(serverSocket == null)
				{
					unavailable = true;
					// Server unavailable
					handler.obtainMessage(2).sendToTarget();
					
					return;
				}
				
				Logger.debug(logTag, "serverSocket mChannel: " + 
						BluetoothHelper.describe(serverSocket));
				
				while (!stopped) 
				{
					BluetoothSocket socket = null;					
					try 
					{
						// Returns when a client connects or throws Exception when is closed
						socket = serverSocket.accept();
					}
					catch (Exception e)
					{
						// accept() throws when stopServer closes the socket, and at once on every
						// call once the socket has failed (e.g. Bluetooth switched off), so the
						// loop ends either way.
						break;						
					}
					
					// stopServer may have run while accept() was returning, so a connection
					// arriving at that moment is closed rather than served.
					if(stopped)
					{
						try 
						{
							socket.close();	
						} 
						catch (IOException e) 
						{}
						
						break;
					}
					
					// The UI may change the shared file at any time, so it is read once per
					// connection.
					final StorageFile offeredFile = sharedFile;
					
					// With no file to offer, the connection is closed immediately and the server
					// keeps listening.
					if(offeredFile == null)
					{
						try 
						{
							socket.close();
						} 
						catch (IOException e) 
						{}
						
						continue;
					}
					
					if(!offeredFile.exists())
					{
						handler.post(new Runnable()
						{
							@Override
							public void run() 
							{
								String message = context.getString(R.string.file_not_found) + 
										": " + offeredFile.toString();
								AppUtils.showToast(context, message);
							}							
						});
						
						// The missing file is cleared so later connections are rejected until a
						// new file is set.
						sharedFile = null;
						
						try
						{
							socket.close();
						}
						catch (IOException e) 
						{						
						}
						
						handler.obtainMessage(1).sendToTarget();
						continue;
					}
					
					try
					{
						String clientAddr = socket.getRemoteDevice().getAddress();
						
						// Open a connection with the client to check the first messages
						ClientHandler session = new ClientHandler(context, socket, handler, offeredFile);
						session.start();
						// Sessions are keyed by MAC address, so a new connection from the same
						// device replaces the earlier entry in the map.
						sessions.put(clientAddr, session);
														
						// Update the list of clients
						handler.obtainMessage(3).sendToTarget();
					}
					catch(IOException ex)
					{
						Logger.error(logTag, "Excepci\u00f3n iniciando proceso de servidor", ex);
						
						try 
						{
							socket.close();
						} 
						catch (IOException e) 
						{}
					}
				}
			}
			finally
			{
				// Cleanup runs whether the loop ended normally, on the unavailable path or on an
				// exception; clearing acceptThread allows startServer again.
				removeService();
				
				// The listening socket is closed here too: stopServer may have run before it
				// was created, or accept may have failed without stopServer.
				closeServerSocket();
				
				acceptThread = null;
							
				handler.obtainMessage(1).sendToTarget();				
			}
		}
		
		private BluetoothServerSocket createServerSocket()
		{
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			BluetoothServerSocket serverSocket = null;
			
			// Channels are tried in BluetoothHelper.CHANNELS order, and the first socket that
			// binds wins.
			for(int i = 0; i < BluetoothHelper.CHANNELS.length; i++)
			{
				int channel = BluetoothHelper.CHANNELS[i];
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
					// On API 17 and later, channel 3 is always skipped.
					if(channel == 3)
					{
						continue;
					}
					
					try
					{
						serverSocket = createSocketOnChannel(channel);
						
						if(serverSocket != null)
						{
							break;
						}
					}
					catch (Exception e) 
					{
						Logger.error(logTag, "Excepci\u00f3n creando servidor (SDK_INT >= 17), canal: " + channel, e);					
					}
				}
				else
				{
					try
					{
						// Below API 17 the socket is opened on a fixed channel, and an SDP record
						// must be registered separately for clients to find it.
						serverSocket = (BluetoothServerSocket)ReflectionUtils.invokeMethod(
								btAdapter, "listenUsingRfcommOn", 
								new Class[]{ int.class }, 
								new Object[]{ channel });
						
						int handle = registerService(btAdapter, channel);
						if(handle != -1)
						{
							recordHandle = handle;
							break;
						}
						
						// Cerramos el socket
						try
						{
							// If the record could not be registered, the socket is closed so the
							// next channel can be tried.
							serverSocket.close();
						}
						catch(IOException e){}
						
						serverSocket = null;
					}
					catch (Exception e) 
					{
						Logger.error(logTag, "Excepci\u00f3n creando servidor (SDK_INT < 17), canal: "
								+ channel, e);					
					}
				}
			}
			
			// On API 17 and later, if no fixed channel bound, the public API is used, which picks
			// the channel itself and registers the UUID.
			if(serverSocket == null)
			{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
					try
					{
						serverSocket = btAdapter.listenUsingRfcommWithServiceRecord("BTAF-AndroServer",
						        		BluetoothHelper.SERVICE_UUID);
					}
					catch (Exception e) 
					{
						Logger.error(logTag, "Excepci\u00f3n creando servidor (alternative)", e);
					}
				}				
			}
			
			return serverSocket;
		}
		
		/**
		 * Builds a listening RFCOMM socket on an explicit channel through hidden constructors and
		 * fields, naming it with the service UUID so the system advertises it.
		 */
		private BluetoothServerSocket createSocketOnChannel(int channel)
				throws IOException, 
					IllegalAccessException, 
					InstantiationException, 
					NoSuchFieldException, 
					NoSuchMethodException, 
					InvocationTargetException
		{
			// Arguments: socket type (1 = RFCOMM), auth, encrypt, channel
			final BluetoothServerSocket socket = (BluetoothServerSocket)ReflectionUtils.newInstance(
							BluetoothServerSocket.class, 
							new Class[] { 
									int.class, 
									boolean.class, 
									boolean.class, 
									int.class},
							new Object[] {
									1, 
									false, 
									true, 
									channel });

			
			final BluetoothSocket btSocket = (BluetoothSocket)ReflectionUtils.getFieldValue(
					socket, "mSocket");
					
			ReflectionUtils.setFieldValue(btSocket, "mServiceName", "BTAF-AndroServer");
			ReflectionUtils.setFieldValue(btSocket, "mUuid", new ParcelUuid(BluetoothHelper.SERVICE_UUID));
			
			Integer ret = (Integer)ReflectionUtils.invokeMethod(btSocket, 
		            "bindListen", null, null);
			
			// A nonzero result from bindListen means the channel could not be bound; the caller
			// catches the exception and tries the next channel.
			if(ret != 0)
			{
				socket.close();
				throw new IOException("Error: " + ret);
			}
			
			return socket;
		}
		
		/**
		 * Returns the SDP record handle, or -1 on any failure; the adapter's internal service
		 * object is looked up once and cached in sdpService.
		 */
		private int registerService(BluetoothAdapter btAdapter, int channel)
		{
			int recordHandle = -1;
			
			try 
			{
		        
		        if(sdpService == null)
		        {
		        	sdpService = ReflectionUtils.getFieldValue(btAdapter, "mService");
		        }
			        
		        recordHandle = (Integer)ReflectionUtils.invokeMethod(sdpService, 
		        		"addRfcommServiceRecord", 
		        		new Class[]{
		        				String.class, 
		        				ParcelUuid.class, 
		        				int.class, 
		        				IBinder.class
		        		}, new Object[]{
		        				"BTAF-AndroServer", 
		        				new ParcelUuid(BluetoothHelper.SERVICE_UUID), 
		        				channel, new Binder()
		        		});
		    } 
			catch (final Exception e)
			{
				Logger.error(logTag, "Excepci\u00f3n registrando servidor", e);
				recordHandle = -1;
		    }
			
			return recordHandle;
		}
	
		private void removeService()
		{
			if(sdpService != null && recordHandle != -1)
			{
				// The record is removed on the handler's thread, so the handle is reset there and
				// not by the exiting accept thread.
				handler.post(new Runnable()
				{
					@Override
					public void run() 
					{
						try
						{
							ReflectionUtils.invokeMethod(sdpService, 
					        		"removeServiceRecord", new Class[]{ int.class }, 
					        		new Object[]{ recordHandle });
						} 
						catch (Exception e)
						{
							Logger.error(logTag, "Excepci\u00f3n cerrando servidor, removeServiceRecord()", e);
						
						}
						finally
						{
							recordHandle = -1;
						}
					}
				});
			}
		}
	}
	////////////////////////////////////////////////////////////////////////
	///  Thread end
	////////////////////////////////////////////////////////////////////////
	
	/**
	* This object stores the file that this application must send to connected clients.
	*/
	private static StorageFile sharedFile;
	
	public static void setSharedFile(StorageFile file)
	{
		// Connections accepted after this call are offered this file; null makes the server refuse
		// new connections.
		sharedFile = file;
	}
	
	public static StorageFile getSharedFile()
	{
		return sharedFile;
	}
	
	
	/** Stop the bluetooth server if it was created. */
	public static void shutdown()
	{
		if(instance != null)
		{
			instance.stopServer();			
		}
	}
}
