/*
 * Presents a USB device with vendor ID 1250 and one of four product IDs as a comm port, but only
 * opens, configures and closes the driver. pumpIn, pumpOut and the control-line setters are empty,
 * so no data moves through this class. listPorts opens a throwaway instance to read the product ID
 * and derive a port list. open2 repeats the device search and configures the driver.
 */
package pl.com.galnolix.android.serialport;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import comm.AbstractCommPort;
import comm.CommException;
import comm.CommPort;
import exar.ExarUsbDriver;
import app.resources.ResourceIds;

public final class UsbComPort extends AbstractCommPort
{
   private final Context context;
   private ExarUsbDriver driver;
   private String portName = "";

   UsbComPort( Context context )
   {
      this.context = context;
   }

   public static List<SerialPortInfo> listPorts( Context context )
   {
      ArrayList<SerialPortInfo> portInfoArrayList = new ArrayList<>();
      UsbComPort comPort = new UsbComPort( context );
      // The port count follows the product ID. For example, 5138 gives COM1 and COM2, and 5140
      // gives COM1 to COM4. Without a matching device the list is empty.
      if( comPort.requestUsbPermission() )
         // Liczba portów zależy od identyfikatora produktu
         switch( comPort.driver.getProductId() )
         {
            case 5136:
            case 5137:
               portInfoArrayList.add( new ExarPortInfo( "COM1" ) );
               break;
            case 5138:
               portInfoArrayList.add( new ExarPortInfo( "COM1" ) );
               portInfoArrayList.add( new ExarPortInfo( "COM2" ) );
               break;
            case 5140:
               portInfoArrayList.add( new ExarPortInfo( "COM1" ) );
               portInfoArrayList.add( new ExarPortInfo( "COM2" ) );
               portInfoArrayList.add( new ExarPortInfo( "COM3" ) );
               portInfoArrayList.add( new ExarPortInfo( "COM4" ) );
               break;
            default:
               portInfoArrayList.add( new ExarPortInfo( "COM1" ) );
               break;
         }
      // Releases the driver that was opened only for this query.
      comPort.close();
      return portInfoArrayList;
   }

   /**
    * Returns true only when a matching device is attached and driver.open() succeeds. On failure
    * driver is reset to null, so isActive stays false. The search stops at the first matching
    * device.
    */
   private boolean requestUsbPermission()
   {
      boolean foundExarDevice = false;
      UsbManager mUsbManager = (UsbManager) context.getSystemService( Context.USB_SERVICE );

      HashMap<String, UsbDevice> deviceHashMap = mUsbManager.getDeviceList();
      for( UsbDevice usbDevice : deviceHashMap.values() )
      {
         int vid = usbDevice.getVendorId();
         int pid = usbDevice.getProductId();
         if( vid == 1250 )
            switch( pid )
            {
               case 5136:
               case 5137:
               case 5138:
               case 5140:
                  foundExarDevice = true;
                  break;
            }
         if( foundExarDevice ) break;
      }

      if( foundExarDevice )
      {
         driver = new ExarUsbDriver( mUsbManager );
         Intent intent = new Intent( "pl.com.galnolix.android.serialport.USB_PERMISSION" );
         PendingIntent pendingIntent = PendingIntent.getBroadcast( context, 0, intent, 0 );
         driver.requestPermission( pendingIntent );
         if( driver.open() )
            return true;
         driver = null;
         return false;
      }
      else
         return false;
   }

   @Override
   public void open2( String portName, CommPort.BaudRate baudRate, CommPort.DataBits dataBits, CommPort.StopBits stopBits, CommPort.Parity parity )
   {
      // When no device is found, this returns without error and leaves driver null. checkOpen then
      // fails with the previous portName, which starts out empty.
      if( requestUsbPermission() )
      {
         this.portName = portName;
         // The driver gets fixed settings, including 9600 baud, whatever line settings the caller
         // passed.
         driver.configure( 0, 9600, 8, 0, 0, 0, false );
      }
   }

   @Override
   public void close()
   {
      if( driver != null )
         driver.close();
      driver = null;
   }

   @Override
   public boolean isActive()
   {
      // A driver is held only after it opened.
      return driver != null;
   }

   @Override
   public boolean isReady()
   {
      // Always reports not ready.
      return false;
   }

   @Override
   protected void pumpIn()
   {

   }

   @Override
   protected void pumpOut()
   {

   }

   @Override
   protected void checkOpen()
   {
      // The unchecked throw lets this override raise CommException without a throws clause.
      if( driver == null )
         throw sneakyThrow( new CommException( context.getString( ResourceIds.errorUsbComNotOpen ) + " " + portName ) );
   }

   @Override
   public void setDTR( boolean logicLevel )
   {

   }

   @Override
   public void setRTS( boolean logicLevel )
   {

   }

   // Zgłasza wyjątek sprawdzany bez deklaracji throws
   @SuppressWarnings( "unchecked" )
   private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
   {
      throw (T) thrown;
   }
}
