/*
 * Adapts a Bluetooth RFCOMM link to the AbstractCommPort interface. open2 only checks the adapter
 * and starts a BluetoothConnectThread, so the link comes up asynchronously after open2 returns.
 * That thread stops any earlier reader, drops old streams, connects the socket, then publishes new
 * streams and starts a fresh reader thread. pumpIn and pumpOut copy bytes between the socket
 * streams and the inherited inBuffer and outBuffer, and call connectDevice again when a read or
 * write fails. Device discovery is separate and static: discoverDevices starts one
 * BluetoothDiscoveryThread, which gathers bonded and discovered devices and publishes a snapshot
 * list when the scan ends.
 */
package pl.com.galnolix.android.serialport;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import comm.AbstractCommPort;
import comm.CommException;
import comm.CommPort;
import fiscal.text.StringUtils;

@SuppressLint("MissingPermission")
class BluetoothSerialPort extends AbstractCommPort
{
   /**
    * The well-known Serial Port Profile service UUID, used to create the RFCOMM socket.
    */
   private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
   
   /**
    * Set when discoverDevices starts a scan and cleared only in the discovery thread's finally
    * block, so a second call during a scan does not start another thread.
    */
   private static boolean discovering = false;
   /**
    * Replaced by a new list when a scan finishes, never added to. While a scan runs, callers get
    * the previous result, which is empty before the first scan ends.
    */
   private static ArrayList<SerialPortInfo> discoveredPorts = new ArrayList<>();
   private static BluetoothDiscoveryThread discoveryThread = null;

   private final Context context;
   
   private BluetoothSocket socket;
   private InputStream inputStream;
   private OutputStream outputStream;
   private BluetoothAdapter adapter;
   /**
    * While this thread is running, checkOpen treats the port as open even though no socket is
    * connected yet.
    */
   private BluetoothConnectThread connectThread = null;
   private Thread commThread = null;
   /**
    * The normalized address from the last connectDevice call. pumpIn and pumpOut reuse it to
    * reconnect after an I/O error.
    */
   private String deviceAddress;

   BluetoothSerialPort( Context context )
   {
      // getDefaultAdapter returns null on hardware without Bluetooth, and connectDevice reports
      // that case.
      this.adapter = BluetoothAdapter.getDefaultAdapter();
      this.context = context;
   }

   /**
    * Stops the reader and waits up to 1 s for it, shuts down any pending connect, then closes
    * streams before the socket.
    */
   private void releaseResources()
   {
      Log.d( "SerialPortBluetooth", "Zamykanie portu Bluetooth" );

      if( reader != null )
      {
         Log.d( "SerialPortBluetooth", "Zatrzymanie wątku komunikacyjnego Bluetooth" );
         reader.stop();
         try
         {
            // The wait is bounded. If the reader has not ended after 1 s, cleanup goes on anyway,
            // and an interrupt is ignored.
            commThread.join( 1000 );
         }
         catch( InterruptedException e )
         {
         }
         reader = null;
         commThread = null;
      }

      if( connectThread != null )
      {
         // shutdown already closes and nulls the socket and both streams, so after it the blocks
         // below find null fields and skip their work.
         connectThread.shutdown();
         connectThread = null;
      }
      
      try
      {
         if( inputStream != null )
         {
            inputStream.close();
            inputStream = null;
         }
         if( outputStream != null )
         {
            outputStream.close();
            outputStream = null;
         }
      }
      catch( IOException e )
      {
         Log.e( "SerialPortBluetooth", "Błąd podczas zamykania strumienia danych", e );
      }
      
      try
      {
         if( socket != null )
         {
            BluetoothDevice btDevice = socket.getRemoteDevice();
            Log.d( "SerialPortBluetooth", String.format( "Zamykanie połączenia z urządzeniem Bluetooth: %s (%s)",
                                                         btDevice.getName(), btDevice.getAddress() ) );
            socket.close();
            socket = null;
         }
      }
      catch( IOException e )
      {
         Log.e( "SerialPortBluetooth", "Błąd podczas zamykania socketu Bluetooth", e );
      }
   }

   private void connectDevice( String portName ) throws CommException
   {
      // The adapter checks come before the null check, so a missing or disabled radio is reported
      // even when portName is null. A null name returns without touching the current connection.
      if( adapter == null )
         throw new CommException( "Urządzenienie nie posiada radia Bluetooth." );
      else if( !adapter.isEnabled() )
         throw new CommException( "Bluetooth jest wyłączone." );
      else if( portName == null )
         return;
      
      // The assignment inside the format call stores the normalized address in deviceAddress
      // before it is used for the lookup and for later reconnects.
      Log.d( "SerialPortBluetooth", String.format( "Nawiązywanie połączenia z urządzeniem: %s",
                                                   deviceAddress = normalizeAddress( portName ) ) );
      
      BluetoothDevice device = adapter.getRemoteDevice( deviceAddress );

      // A new attempt starts only when no connect thread exists or the last one has finished.
      // While an attempt is still running, this call returns and that attempt keeps its original
      // device. Constructing the thread starts it.
      if( connectThread == null )
      {
         connectThread = new BluetoothConnectThread( device );
      }
      else if( !connectThread.isRunning() )
      {
         connectThread.shutdown();
         connectThread = new BluetoothConnectThread( device );
      }
   }

   /**
    * Turns a port name into a MAC address. For example, "Bluetooth:00;11;22;33;44;55" loses its
    * prefix and has each ';' replaced by ':', giving "00:11:22:33:44:55". A null name gives "".
    */
   private String normalizeAddress( String portName )
   {
      if( portName != null )
      {
         if( portName.startsWith( "Bluetooth:" ) )
            portName = portName.substring( "Bluetooth:".length() );

         return portName.replaceAll( ";", ":" );
      }
      else
      {
         return "";
      }
   }

   /**
    * Synchronized on the class so two callers cannot both see discovering as false. It returns
    * immediately with the current snapshot, so callers must call again after the scan ends to get
    * its devices.
    */
   static synchronized List<SerialPortInfo> discoverDevices( Context context )
   {
      if( !discovering )
      {
         discovering = true;
         discoveryThread = new BluetoothDiscoveryThread( context );
         discoveryThread.start();
      }
      return discoveredPorts;
   }
   
   /**
    * Cancelling discovery ends the polling loop in the thread's run, which then publishes what it
    * found.
    */
   static void stopDiscovery()
   {
      if( discoveryThread != null )
         discoveryThread.stopScan();
   }

   @Override
   public int getTimeout()
   {
      // setTimeout stores 4000 ms more than requested, and this removes it again. For example,
      // setTimeout(1000) stores 5000 and getTimeout returns 1000.
      return timeout - 4000;
   }
   
   /**
    * Baud rate, data bits, stop bits and parity are not used. Only the port name matters for an
    * RFCOMM link.
    */
   @Override
   public void open2( String portName, CommPort.BaudRate baudRate, CommPort.DataBits dataBits, CommPort.StopBits stopBits, CommPort.Parity parity ) throws CommException
   {
      Log.d( "SerialPortBluetooth", "Otwarcie portu" );
      connectDevice( portName );
   }

   @Override
   public void close()
   {
      Log.d( "SerialPortBluetooth", "Zamykanie portu" );
      // Does nothing while socket is null, for example before the connect thread has created one.
      if( socket != null )
         releaseResources();
   }

   @Override
   public void setTimeout( int timeout )
   {
      this.timeout = 4000 + timeout;
   }

   @Override
   public boolean isActive()
   {
      // True as soon as the connect thread assigns the socket, which happens before connect()
      // completes.
      return socket != null;
   }

   @Override
   public boolean isReady()
   {
      // Reports ready unconditionally, because this link has no handshake line to check.
      return true;
   }

   @Override
   protected void pumpIn() throws IOException
   {
      // Reads only the count that available() reports, so the call never blocks. For example, with
      // 3 bytes waiting, a 3-byte array is read and each byte is put into inBuffer.
      if( inputStream != null )
         if( socket == null || socket.isConnected() )
            try
            {
               int avail = inputStream.available();

               if( avail > 0 )
               {
                  byte[] b = new byte[avail];
                  inputStream.read( b );
                  for( final byte c : b )
                     inBuffer.put( c );
               }
            }
            catch( Exception ex )
            {
               Log.e( "SerialPortBluetooth", "onPortRead - błąd odbioru danych z urządzenia, próba ponowengo połaczenia z urządzeniem", ex );
               // A failed read starts a reconnect and returns normally. The original error is
               // rethrown only when connectDevice itself refuses, for example when Bluetooth is
               // off.
               try
               {
                  connectDevice( deviceAddress );
               }
               catch( CommException e )
               {
                  throw new IOException( ex );
               }
            }
   }

   @Override
   protected void pumpOut() throws IOException
   {
      ArrayList<Byte> l = new ArrayList<>();
      byte[] b;
      // Takes every queued byte at once and sends them in a single write. An empty queue sends
      // nothing.
      outBuffer.drainTo( l );
      b = new byte[l.size()];
      for( int i = 0; i < b.length; i++ )
         b[i] = l.get( i );
      if( b.length > 0 )
         try
         {
            // If outputStream is still null because the link is not up yet, the resulting
            // NullPointerException is caught below like any other write error.
            outputStream.write( b );
         }
         catch( Exception ex )
         {
            Log.e( "SerialPortBluetooth", "onPortWrite - bląd wysyłania danych na urządzenie, próba ponownego połaczenia z urządzeniem", ex );
            try
            {
               // Starts a reconnect, gives it 4 s, then retries the same bytes once. Any failure
               // in this retry is reported as an IOException wrapping the first error.
               connectDevice( deviceAddress );
               StringUtils.sleep( 4000 );
               if( b.length > 0 )
                  outputStream.write( b );
            }
            catch( Exception e )
            {
               throw new IOException( ex );
            }
         }
   }

   @Override
   protected void checkOpen()
   {
      // Open means either a connection attempt is in progress or the socket reports it is
      // connected.
      if( connectThread != null && connectThread.isRunning() )
         return;
      else if( socket != null && socket.isConnected() )
         return;
      else
         throw sneakyThrow( new CommException( "Port Bluetooth nie jest otwarty." ) );
   }

   /**
    * DTR and RTS requests are ignored on this port, and setRTS below does the same.
    */
   @Override
   public void setDTR( boolean dtr )
   {
   }

   @Override
   public void setRTS( boolean rts )
   {
   }

   // Zgłasza wyjątek sprawdzany bez deklaracji throws
   @SuppressWarnings( "unchecked" )
   private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
   {
      // The cast to T is erased, so the checked exception passes the compiler unchecked. The
      // RuntimeException return type lets callers write "throw sneakyThrow(...)", but the method
      // never returns.
      throw (T) thrown;
   }

   private static class BluetoothDiscoveryThread extends Thread
   {
      /**
       * Filled from the bonded-device list and from ACTION_FOUND broadcasts, and copied into
       * discoveredPorts when the scan ends.
       */
      private final ArrayList<SerialPortInfo> foundDevices = new ArrayList<>();
      private final Context context;
      private final BluetoothAdapter adapter;
      /**
       * True only while the receiver is registered, so stopScan unregisters it at most once even
       * when called from both stopDiscovery and the finally block.
       */
      private boolean discovering = false;

      private final BroadcastReceiver receiver = new BroadcastReceiver()
      {
         @Override
         public void onReceive( Context context, Intent intent )
         {
            String action = intent.getAction();
            if( BluetoothDevice.ACTION_FOUND.equals( action ) )
            {
               BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );
               addDevice( device );
            }
         }
      };

      /**
       * Deduplicates by address. A bonded device that discovery finds again keeps its first entry.
       */
      private void addDevice( BluetoothDevice device )
      {
         BluetoothPortInfo portInfo = new BluetoothPortInfo( device );
         for( SerialPortInfo pi : foundDevices )
            if( pi.getAddress().equals( portInfo.getAddress() ) )
               return;
         foundDevices.add( portInfo );
      }

      BluetoothDiscoveryThread( Context context )
      {
         this.context = context;
         this.adapter = BluetoothAdapter.getDefaultAdapter();
      }

      void stopScan()
      {
         if( discovering )
         {
            adapter.cancelDiscovery();
            context.unregisterReceiver( receiver );
            discovering = false;
         }
      }

      @Override
      public void run()
      {
         try
         {
            // Returning here still runs the finally block, which publishes an empty list and
            // clears the static flag.
            if( adapter == null || !adapter.isEnabled() )
               return;

            // Weź listę sparowanych urządzeń
            for( BluetoothDevice device : adapter.getBondedDevices() )
               addDevice( device );

            // Zarejestruj nasłuch na inne urządzenia bt
            if( adapter.isDiscovering() )
               adapter.cancelDiscovery();
            // Any discovery already running is cancelled first so that this scan starts fresh.
            adapter.startDiscovery();
            IntentFilter disCoverIntentFilter = new IntentFilter( BluetoothDevice.ACTION_FOUND );
            context.registerReceiver( receiver, disCoverIntentFilter );
            discovering = true;

            // Polls every 500 ms until discovery ends, either on its own or through stopScan.
            while( adapter.isDiscovering() )
               StringUtils.sleep( 500 );
         }
         finally
         {
            discoveredPorts = new ArrayList<>( foundDevices );
            stopScan();
            // The class name is needed because this thread has its own field also called
            // discovering, which hides the outer one.
            BluetoothSerialPort.discovering = false;
         }
      }
   }

   /**
    * A non-static inner class, so it writes the enclosing port's socket, streams, reader and
    * commThread directly.
    */
   private class BluetoothConnectThread extends Thread
   {
      private boolean running = true;
      private BluetoothDevice device;

      BluetoothConnectThread( BluetoothDevice device )
      {
         this.device = device;
         // The constructor starts the thread itself, so creating one begins connecting at once.
         start();
      }

      /**
       * Clearing running stops the retry loop. Closing the socket makes a blocked connect() fail,
       * and the catch block then sees running as false and returns.
       */
      public void shutdown()
      {
         try
         {
            running = false;
            if( BluetoothSerialPort.this.socket != null )
            {
               BluetoothSerialPort.this.socket.close();
               BluetoothSerialPort.this.socket = null;
            }
            if( BluetoothSerialPort.this.inputStream != null )
            {
               BluetoothSerialPort.this.inputStream.close();
               BluetoothSerialPort.this.inputStream = null;
            }
            if( BluetoothSerialPort.this.outputStream != null )
            {
               BluetoothSerialPort.this.outputStream.close();
               BluetoothSerialPort.this.outputStream = null;
            }
         }
         catch( IOException e )
         {
            Log.e( "SerialPortBluetooth", "ConnectThread - Błąd próby zamknięcia socketu", e );
         }
      }

      boolean isRunning()
      {
         return running;
      }

      @Override
      public void run()
      {
         setName( "SerialPortBt_TConnectThread" );
         while( running )
         {
            try
            {
               // Any previous reader is stopped before the streams it uses are closed and
               // replaced.
               if( BluetoothSerialPort.this.reader != null )
               {
                  Log.d( "SerialPortBluetooth", "Zatrzymanie wątku komunikacyjnego Bluetooth" );
                  BluetoothSerialPort.this.reader.stop();
                  try
                  {
                     BluetoothSerialPort.this.commThread.join( 1000 );
                  }
                  catch( InterruptedException e )
                  {
                  }
                  BluetoothSerialPort.this.reader = null;
                  BluetoothSerialPort.this.commThread = null;
               }
               try
               {
                  if( BluetoothSerialPort.this.inputStream != null )
                  {
                     BluetoothSerialPort.this.inputStream.close();
                     BluetoothSerialPort.this.inputStream = null;
                  }
                  if( BluetoothSerialPort.this.outputStream != null )
                  {
                     BluetoothSerialPort.this.outputStream.close();
                     BluetoothSerialPort.this.outputStream = null;
                  }
               }
               catch( IOException e )
               {
                  Log.e( "SerialPortBluetooth", "Błąd podczas zamykania strumienia danych", e );
               }

               // Cancels a running device discovery before each attempt, since discovery slows
               // down connection setup.
               adapter.cancelDiscovery();
               BluetoothSerialPort.this.socket = device.createInsecureRfcommSocketToServiceRecord( SPP_UUID );
               BluetoothSerialPort.this.socket.connect();
               StringUtils.sleep( 1000 );

               BluetoothDevice btDevice = BluetoothSerialPort.this.socket.getRemoteDevice();
               Log.d( "SerialPortBluetooth", String.format( "TConnectThread - nazwiązano połączenie z urządzeniem: %s (%s)",
                                                            btDevice.getName(), btDevice.getAddress() ) );

               BluetoothSerialPort.this.inputStream = BluetoothSerialPort.this.socket.getInputStream();
               BluetoothSerialPort.this.outputStream = BluetoothSerialPort.this.socket.getOutputStream();

               // The reader is created only after both streams are set, so pumpIn and pumpOut see
               // the new link.
               BluetoothSerialPort.this.reader = BluetoothSerialPort.this.new ReaderTask();
               BluetoothSerialPort.this.commThread = new Thread( reader, "BluetoothCommRunnable - " + btDevice.getAddress() );
               BluetoothSerialPort.this.commThread.start();

               // Success ends the loop, and isRunning then reports false, which lets connectDevice
               // start a new attempt later.
               running = false;
            }
            catch( Throwable e )
            {
               Log.d( "SerialPortBluetooth", "TConnectThread - błąd podczas próby nawiązania połączenia: " + e.toString() );

               // After shutdown, the socket has already been closed, so the thread just exits.
               if( !running ) return;
               try
               {
                  // Closes the socket from the failed attempt. The next pass then creates a new
                  // one, after a 50 ms pause.
                  if( BluetoothSerialPort.this.socket != null )
                     BluetoothSerialPort.this.socket.close();
               }
               catch( IOException ce )
               {
               }
               StringUtils.sleep( 50 );
            }
         }
      }
   }
}
