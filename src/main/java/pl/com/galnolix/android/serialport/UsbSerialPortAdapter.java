/*
 * Adapts a port from the usb-serial-for-android library to AbstractCommPort. open2 probes every
 * attached USB serial driver for a port whose address equals portName, then opens and configures
 * it and starts a reader thread on the inherited ReaderTask. pumpIn and pumpOut move bytes between
 * that port and the inherited buffers. Most methods are synchronized on the instance. pumpIn
 * copies the port reference under the lock but reads outside it, so a blocking read does not hold
 * up writes, close or control-line changes.
 */
package pl.com.galnolix.android.serialport;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import comm.AbstractCommPort;
import comm.CommException;
import comm.CommPort;
import app.resources.ResourceIds;

class UsbSerialPortAdapter extends AbstractCommPort
{
   private final Context context;
   private UsbSerialPort port;

   UsbSerialPortAdapter( Context context )
   {
      this.context = context;
      this.port = null;
   }

   /**
    * Maps the CommPort enums onto the library's constants. Any value not matched falls back to 8
    * data bits, 1 stop bit and no parity. The baud rate is passed through as its numeric value.
    */
   private void configurePort( CommPort.BaudRate baudRate, CommPort.DataBits dataBits, CommPort.StopBits stopBits, CommPort.Parity parity ) throws IOException
   {
      int data;
      switch( dataBits )
      {
         case DATABITS_5:
            data = UsbSerialPort.DATABITS_5;
            break;
         case DATABITS_6:
            data = UsbSerialPort.DATABITS_6;
            break;
         case DATABITS_7:
            data = UsbSerialPort.DATABITS_7;
            break;
         case DATABITS_8:
         default:
            data = UsbSerialPort.DATABITS_8;
            break;
      }
      int stop;
      switch( stopBits )
      {
         case STOPBITS_1_5:
            stop = UsbSerialPort.STOPBITS_1_5;
            break;
         case STOPBITS_2:
            stop = UsbSerialPort.STOPBITS_2;
            break;
         case STOPBITS_1:
         default:
            stop = UsbSerialPort.STOPBITS_1;
            break;
      }
      int par;
      switch( parity )
      {
         case PARITY_ODD:
            par = UsbSerialPort.PARITY_ODD;
            break;
         case PARITY_EVEN:
            par = UsbSerialPort.PARITY_EVEN;
            break;
         case PARITY_MARK:
            par = UsbSerialPort.PARITY_MARK;
            break;
         case PARITY_SPACE:
            par = UsbSerialPort.PARITY_SPACE;
            break;
         case PARITY_NONE:
         default:
            par = UsbSerialPort.PARITY_NONE;
            break;
      }
      port.setParameters( baudRate.getValue(), data, stop, par );
   }

   @Override
   public synchronized void open2( String portName, CommPort.BaudRate baudRate,
                                   CommPort.DataBits dataBits, CommPort.StopBits stopBits, CommPort.Parity parity
   ) throws CommException
   {
      // Cleared first so that a failed lookup leaves isActive false.
      port = null;
      StringBuilder sb = new StringBuilder();
      UsbManager manager = (UsbManager) context.getSystemService( Context.USB_SERVICE );
      if( manager != null )
      {
         List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers( manager );
         // The labelled break leaves both loops at the first match.
         loop:
         for( UsbSerialDriver driver : drivers )
            for( UsbSerialPort _port : driver.getPorts() )
            {
               UsbSerialPortInfo portInfo = new UsbSerialPortInfo( _port );
               if( portInfo.getAddress().equals( portName ) )
               {
                  this.port = _port;
                  break loop;
               }
               // Collects the addresses that did not match, for the error message.
               sb.append( portInfo.getAddress() + ", " );
            }
      }
      // A null USB manager also ends here with the no-list message. With a list, the two
      // deleteCharAt calls remove the trailing ", ", so "A, B, " becomes "A, B".
      if( port == null )
         throw new CommException(
            sb.length() == 0 ? context.getString( ResourceIds.errorPortNotFound, portName ) :
            context.getString( ResourceIds.errorPortNotFoundWithList, portName, sb.deleteCharAt( sb.length() - 1 ).deleteCharAt( sb.length() - 1 ).toString() )
         );
      UsbDeviceConnection connection = manager.openDevice( port.getDriver().getDevice() );
      try
      {
         port.open( connection );
         configurePort( baudRate, dataBits, stopBits, parity );
         // The reader thread starts only after the port is configured, and no reference to it is
         // kept. close stops it through reader.
         reader = new ReaderTask();
         new Thread( reader, "CommonUSBCommRunnable (" + portName + ")" ).start();
      }
      catch( IOException ex )
      {
         // The address is read before the port is closed and cleared, so the error can still name
         // it.
         String address = new UsbSerialPortInfo( port ).getAddress();
         try
         {
            port.close();
         }
         catch( IOException closeEx )
         {
            closeEx.printStackTrace();
         }
         if( connection != null )
            connection.close();
         this.port = null;
         throw new CommException( context.getString( ResourceIds.errorPortOpen ) + " " + address, ex );
      }
   }

   @Override
   public synchronized void close()
   {
      // The reader is told to stop but is not waited for, so its last pumpIn may still see the old
      // port.
      if( reader != null )
         reader.stop();
      if( port != null )
      {
         try
         {
            port.close();
         }
         catch( IOException e )
         {
            e.printStackTrace();
         }
         port = null;
      }
   }

   @Override
   public synchronized boolean isActive()
   {
      return port != null;
   }

   @Override
   public synchronized boolean isReady() throws CommException
   {
      checkOpen();
      try
      {
         // Readiness is the CTS input. checkOpen first throws CommException when no port is open.
         return port.getCTS();
      }
      catch( IOException ex )
      {
         throw new CommException( context.getString( ResourceIds.errorPortIo ), ex );
      }
   }

   @Override
   protected void pumpIn() throws IOException, InterruptedException
   {
      UsbSerialPort current;
      synchronized( this )
      {
         current = port;
      }
      if( current != null )
      {
         byte[] buffer = new byte[1024];
         // The read waits at most 100 ms, so pumpOut still runs while the line is silent; at most
         // 1024 bytes are taken per call.
         int numWritten = current.read( buffer, 100 );
         // Only the bytes actually read are copied, and a timeout yields none.
         for( int i = 0; i < numWritten; i++ )
            inBuffer.put( buffer[i] );
      }
   }

   @Override
   protected synchronized void pumpOut() throws IOException
   {
      ArrayList<Byte> buffer = new ArrayList<Byte>();
      // The queue is drained even when no port is open, and those bytes are then not sent.
      outBuffer.drainTo( buffer );
      byte[] result = new byte[buffer.size()];
      for( int i = 0; i < result.length; i++ )
         result[i] = buffer.get( i ).byteValue();
      if( isActive() )
      {
         // Purges only the device's pending write buffer, not its read buffer, before sending. The
         // write then uses the inherited timeout.
         port.purgeHwBuffers( true, false );
         port.write( result, timeout );
      }
   }

   @Override
   protected void checkOpen()
   {
      // Not synchronized itself, but every synchronized caller here invokes it while holding the
      // lock.
      if( !isActive() )
         throw sneakyThrow( new CommException( context.getString( ResourceIds.errorPortNotOpen ) ) );
   }

   @Override
   public synchronized void setDTR( boolean logicLevel ) throws CommException
   {
      checkOpen();
      try
      {
         // checkOpen has already thrown if port is null. An I/O error is reported as
         // CommException, the same way as in setRTS.
         port.setDTR( logicLevel );
      }
      catch( IOException ex )
      {
         throw new CommException( context.getString( ResourceIds.errorPortIo ), ex );
      }
   }

   @Override
   public synchronized void setRTS( boolean logicLevel ) throws CommException
   {
      checkOpen();
      try
      {
         port.setRTS( logicLevel );
      }
      catch( IOException ex )
      {
         throw new CommException( context.getString( ResourceIds.errorPortIo ), ex );
      }
   }

   // Zgłasza wyjątek sprawdzany bez deklaracji throws
   @SuppressWarnings( "unchecked" )
   private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
   {
      // Erasure makes the cast unchecked, so the checked exception escapes without a throws
      // clause. The method never returns normally.
      throw (T) thrown;
   }
}
