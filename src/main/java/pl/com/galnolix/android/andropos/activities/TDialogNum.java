package pl.com.galnolix.android.andropos.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import pl.com.galnolix.android.andropos.commonui.AK17KbdDialogFragment;
import pl.com.galnolix.android.andropos.commonui.TDialogMem_PhraseSelect;
import pl.com.galnolix.android.andropos.commonui.NumKeyboard;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.data.model.DialogPhrase;

@SuppressLint("ValidFragment")
@TargetApi(19)
public class TDialogNum extends AK17KbdDialogFragment implements pl.com.galnolix.reader.CardListener 
{
	public interface NumDialogListener
	{
		void onClosed();
		
		void onValueEntered( String value );
		
		void onQuantityEntered( pl.com.galnolix.math.amount.Amount amount, String unit, String comment );
	}
	
	private	    final String 					    title;
	private 	final String 				        description;
	private    	View 							    view = null;
	private     final NumDialogListener             listener;
	private     final android.content.DialogInterface.OnCancelListener cancelListener6;
	private		android.widget.TextView 		    valueView = null;
    private     android.widget.TextView             titleView = null;
	private 	final int 						    maxDigits;
	private 	final boolean 				        allowDecimal;
    private     android.widget.EditText             commentEdit = null;
	private     final boolean 				        showButtons;
    private     final boolean                       showWeightButton;
    private     final boolean                       registerScanner;
    private     final boolean                       keyListenerEnabled;
    private     final boolean                       commentEnabled;
	private     final String 					    initialValue;
    private     float                               textSize = 0.0f;
    private     boolean                             resultSent = false;
    private     NumKeyboard numKeyboard = null;
    private	boolean dismissOnConfirm = true;
    private     Window                              window;
    private     android.content.DialogInterface.OnKeyListener keyListener;

    private	int commentOpenCount = 0;

    private void resetCommentState( android.content.DialogInterface dialog )
    {
        commentOpenCount = 0;
    }

    @Deprecated
    public TDialogNum( String title, String description, int maxDigits, boolean allowDecimal, String initialValue,
					   boolean showButtons, boolean commentEnabled, boolean registerScanner,
					   NumDialogListener listener, android.content.DialogInterface.OnCancelListener cancelListener,
					   boolean showWeightButton )
	{
		this.title = title;
		this.description = description;
		this.maxDigits = maxDigits;
		this.allowDecimal = allowDecimal;
		this.initialValue = initialValue;
		this.showButtons = showButtons;
        this.registerScanner = registerScanner;
        this.keyListenerEnabled = registerScanner;
        this.commentEnabled =commentEnabled;
		this.listener = listener;
		this.cancelListener6 = cancelListener;
		this.showWeightButton = showWeightButton;
	}

	public TDialogNum( String title, String description, int maxDigits, boolean allowDecimal, String initialValue,
					   boolean showButtons, boolean commentEnabled, boolean registerScanner,
					   boolean dismissOnConfirm, NumDialogListener listener,
					   boolean showWeightButton )
	{
		this.title = title;
		this.description = description;
		this.maxDigits = maxDigits;
		this.allowDecimal = allowDecimal;
		this.initialValue = initialValue;
		this.showButtons = showButtons;
		this.commentEnabled =commentEnabled;
		this.registerScanner = registerScanner;
		this.keyListenerEnabled = registerScanner;
		this.dismissOnConfirm = dismissOnConfirm;
		this.listener = listener;
		this.cancelListener6 = null;
		this.showWeightButton = showWeightButton;
	}

	private	void	onCancelClicked()
	{
		if( !resultSent )
		{
			listener.onClosed();
			resultSent = true;
		}
		super.a();
	}

	private	void	onOkClicked()
	{
		unregisterDialog();
		pl.com.galnolix.math.amount.Amount amount;
		String editString = valueView.getText().toString();
		String commentString = commentEdit.getText().toString();

		try
		{
			amount = pl.com.galnolix.math.amount.Amounts.parse(editString);
		}
		catch( NumberFormatException ne )
		{
			amount = pl.com.galnolix.math.amount.Amounts.ZERO;
		}
		if( !resultSent )
		{
			listener.onQuantityEntered( amount, editString, commentString );
			resultSent = true;
		}
		
		if (dismissOnConfirm)
		{
			super.a();
		}
		else
		{
			resultSent = false;
			valueView.setText("");
		}
	}
	private android.app.Dialog dialog;
	@SuppressWarnings("deprecation")
	private void showBlurredBackground()
	{
		dialog = new android.app.Dialog(u(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		dialog.getWindow().setWindowAnimations( pl.com.galnolix.android.andropos.R.style.dialog_animation);

		dialog.getWindow().setDimAmount(0f);
		dialog.getWindow().setLayout(
				android.view.WindowManager.LayoutParams.MATCH_PARENT,
				android.view.WindowManager.LayoutParams.MATCH_PARENT);
		dialog.getWindow().setGravity(android.view.Gravity.CENTER);

		dialog.getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		dialog.show();
		dialog.getWindow().getDecorView().setSystemUiVisibility(u().getWindow().getDecorView().getSystemUiVisibility());
		dialog.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		android.view.WindowManager wm = (android.view.WindowManager) u().getSystemService(android.content.Context.WINDOW_SERVICE);
		wm.updateViewLayout(dialog.getWindow().getDecorView(), dialog.getWindow().getAttributes());


		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				u().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Bitmap bmp = pl.com.galnolix.android.util.ViewUtils
								.blur(pl.com.galnolix.android.util.ViewUtils.takeScreenshot(u()), 16, u());
						android.graphics.drawable.ColorDrawable cd = new android.graphics.drawable.ColorDrawable( android.graphics.Color.TRANSPARENT);
						android.graphics.drawable.BitmapDrawable bd = new android.graphics.drawable.BitmapDrawable( u().getResources(), bmp);

						android.graphics.drawable.TransitionDrawable layers = new android.graphics.drawable.TransitionDrawable(new android.graphics.drawable.Drawable[]{ cd, bd });
						layers.setCrossFadeEnabled(true);

						dialog.getWindow().setBackgroundDrawable( layers);
						layers.startTransition(0);
					}
				});
			}
		}).start();
	}
	
	private	boolean	hasWeightScales()
	{
		List<pl.com.galnolix.scales.Scale> items = TAppAndroPos.getInstance().getScales();
		int result = 0;
		
		if( items != null && items.size() != 0)
		{
			for(pl.com.galnolix.scales.Scale item : items )
			{
				if( !item.isDisabled() )
				{
					++result;
				}
			}
		}
		return result != 0;
	}
	
	
	class WeightReader implements Runnable
	{	 
		private volatile boolean done = false;
		private	volatile boolean success = false;
		private	volatile Exception error = null;
		private	volatile pl.com.galnolix.math.amount.Amount result = null;
		private volatile pl.com.galnolix.scales.Scale item; 
		
		WeightReader( pl.com.galnolix.scales.Scale item )
		{
			this.item = item;
		}
		 
		public synchronized boolean isDone() 
		{
	        return done;
	    }
		 
	    public synchronized boolean isSuccess() 
	    {
	        return success;
	    }
	    
	    public synchronized Exception getError() 
	    {
	        return error;
	    }
	    
	    public synchronized pl.com.galnolix.math.amount.Amount getResult() 
	    {
	        return result;
	    }

		@Override
		public void run()
		{
			try
			{
				result = item.readWeight();
				success = true;
			}
			catch( Exception ex )
			{
				error = ex;
				success = false;
			}
			done = true;
		}
	}

	private	void readWeightFromScale() throws pl.com.galnolix.scales.ScaleException
	{
		final pl.com.galnolix.android.application.AppProgressDialog dlgProgress = new pl.com.galnolix.android.application.AppProgressDialog( s() );
		dlgProgress.setTitle(a( pl.com.galnolix.android.andropos.R.string.activity_sale_scaleProgress) );
		dlgProgress.setIndeterminate(true);
		dlgProgress.setCancelable(false);
		dlgProgress.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
		dlgProgress.bindActivity( u() );


		final pl.com.galnolix.android.progress.ProgressCallback progress = new pl.com.galnolix.android.progress.ProgressCallback(dlgProgress, u());
		
		Runnable getGoods = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{					
					pl.com.galnolix.math.amount.Amount amount = pl.com.galnolix.math.amount.Amounts.ZERO;
					List<pl.com.galnolix.scales.Scale> items = TAppAndroPos.getInstance().getScales();
					List<WeightReader> readers = new ArrayList<WeightReader>();

					for(pl.com.galnolix.scales.Scale item : items)
					{
						if( !item.isDisabled() )
						{
							WeightReader reader = new WeightReader(item);
							new Thread( reader).start();
							readers.add( reader);
						}							
					}
					
					// poll the readers until one returns a weight or all of them have finished
					Exception error = null;
					boolean done = true;
					boolean success = false;
					while( done )
					{
						int count = 0;
						for( WeightReader reader : readers )
						{
							progress.setMessage(a( pl.com.galnolix.android.andropos.R.string.activity_sale_scaleProgressDesc));
							if( reader.isDone() )
							{
								++count;
								if( reader.isSuccess() )
								{
									done = false;
									success = true;
									amount = reader.getResult();
									break;
								}
								else
								{
									error = reader.getError();
								}
							}
							
							if( count == readers.size() )
							{
								done = false;
							}
							else
							{
								pl.com.galnolix.tools.util.NumberUtils.sleep(50);
							}
						}
					}
					
					final boolean foundCopy = success;
					final Exception errorCopy = error;
					final pl.com.galnolix.math.amount.Amount amountCopy = amount;

					u().runOnUiThread( new Runnable()
					{
						@Override
						public void run()
						{
							if( !foundCopy )
							{
								((ActivitySale) u()).showScaleError( errorCopy);
							}
							try
							{
								android.widget.TextView ediQuantity = (android.widget.TextView) view.findViewById( pl.com.galnolix.android.andropos.R.id.lt_dlgnum_tvEdit);
								if( amountCopy.doubleValue() != 0 )
								{
									ediQuantity.setText(pl.com.galnolix.math.amount.Amounts.of(amountCopy).format(3));
								}
							}
							catch( NumberFormatException ne )
							{
								ne.printStackTrace();
							}

						}} );
				}
				finally
				{
					progress.close();
				}
			}
		};
		
		Thread read = new Thread( getGoods, "onBtnActionProductWeight");
		read.start();
	}
	
	private	void registerKeyboardListener()
	{		
		showKeyboard();
        keyListener = keyListener != null ? null : new android.content.DialogInterface.OnKeyListener()
		{
			
            @Override
            public boolean onKey( android.content.DialogInterface dialog, int keyCode, android.view.KeyEvent event )
            {
				if (event.getAction() == android.view.KeyEvent.ACTION_UP)
				{
					String text = valueView.getText().toString();
					byte ch = (byte) event.getUnicodeChar();
					if (ch != '\u0000')
					{
						valueView.setText( text + pl.com.galnolix.tools.util.NumberUtils.bytesToString(new byte[]{ch}));
					}
				}
				return true;
			}
		};
        if( this.f() != null )
        {
        	this.f().setOnKeyListener( keyListener );
        }
	}
    private	void applyWindowFlags()
	{
		if( ++commentOpenCount == 1 )
		{
			String comment_title = a( pl.com.galnolix.android.andropos.R.string.dlg_invoice_comment_title);
			String hintText = a( pl.com.galnolix.android.andropos.R.string.dlg_invoice_comment_hint);
			String commentText = commentEdit.getText().toString();
			pl.com.galnolix.android.util.ResultCallback callback = new pl.com.galnolix.android.util.ResultCallback()
			{
				private	void finish()
				{
					commentOpenCount = 0;
					dialogRegistry.register(numKeyboard);
					registerDialog();
				}

				@Override
				public void onResult(Object result)
				{
					commentEdit.setText((String)result);
					finish();
				}

				@Override
				public void onCancelled(Object result)
				{
					finish();
				}
			};

			TDialogMem_PhraseSelect dialog = new TDialogMem_PhraseSelect( DialogPhrase.PhraseType.pWZPhrase, comment_title, commentText, hintText, dialogInterface -> resetCommentState(dialogInterface), callback, true);

			if( ( u() != null ) )
			{
				dialogRegistry.clear();
				dialog.a( u().m(), "");
			}
			else
			{
				commentOpenCount = 0;
			}
		}
	}
	private String getTitleText() {
		return title;
	}
	private	boolean	abcEnabled = false;
	private	void	onAbcClicked( View dlgOnAbc)
	{
		registerKeyboardListener();
	}
	
	
    @Override
    public void L()
    {
		if( pl.com.galnolix.android.application.AppServices.getInstance().getSettings().isFullscreenEnabled() == true )
		{
			if( TAppAndroPos.getInstance().isSdkAtLeast( 19 ) )
			{
				if( this.f() != null )
				{
					window = this.f().getWindow();
					window.setFlags( android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN );
					window.getDecorView().setSystemUiVisibility( android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN);
				}
			}
		}
		if( numKeyboard != null )
		{
			TAppAndroPos.getInstance().getKeyboardRegistry().clear();
			TAppAndroPos.getInstance().getKeyboardRegistry().register( numKeyboard);
		}

		if( registerScanner )
		{
			pl.com.galnolix.reader.CardReader reader = TAppAndroPos.getInstance().getCardReader();
			reader.reset();
			reader.addListener( this);
		}

    	super.L();
    }


	@Override
	public void M()
	{
		if( numKeyboard != null )
		{
			if( dialogRegistry != null )
			{
				dialogRegistry.unregister(numKeyboard);
			}
		}
		if( registerScanner )
		{
    		pl.com.galnolix.reader.CardReader reader = TAppAndroPos.getInstance().getCardReader();
    		if( reader != null )
    		{
    			reader.removeListener(this);
    		}
		}
		super.M();
	}

	@SuppressLint("InflateParams")
	@Override
	public android.app.Dialog a( Bundle savedInstanceState )
	{
		u().setTheme(TAppAndroPos.getInstance().getThemeResId(true));
		int id = pl.com.galnolix.android.util.ViewUtils.resolveAttribute(u().getTheme(), pl.com.galnolix.android.andropos.R.attr.alt_dialognum);
		view = u().getLayoutInflater().inflate( id, null);
		b(true);

		valueView = (android.widget.TextView) view.findViewById(pl.com.galnolix.android.andropos.R.id.lt_dlgnum_tvEdit);


		if( !isNexGoTerminal() )
		{
			titleView = (android.widget.TextView) view.findViewById( pl.com.galnolix.android.andropos.R.id.lt_dialognum_tvTitle );
			titleView.setText( title );
		}

        if( textSize > 0 )
        {
            valueView.setTextSize( android.util.TypedValue.COMPLEX_UNIT_DIP, textSize );
        }

		android.widget.Button btnGetWeight = (android.widget.Button) view.findViewById( pl.com.galnolix.android.andropos.R.id.lt_dlgnum_getWeight );
		if ( showWeightButton && hasWeightScales() && !isNexGoTerminal())
		{
			btnGetWeight.setVisibility(android.view.View.VISIBLE);
			btnGetWeight.setOnClickListener( new android.view.View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					try
					{
						readWeightFromScale();
					}
					catch( pl.com.galnolix.scales.ScaleException ex )
					{
						ex.printStackTrace();
					}
				}
			} );
		}

        commentEdit = (android.widget.EditText) view.findViewById(pl.com.galnolix.android.andropos.R.id.lt_dlgnum_etComment);
		android.widget.TextView tvDescription = (android.widget.TextView) view.findViewById(pl.com.galnolix.android.andropos.R.id.lt_dlgnum_tvDescription);
		if( !description.isEmpty() )
		{
			tvDescription.setText( description );
		}
		else
		{
			tvDescription.setVisibility(android.view.View.GONE);
		}
 
		numKeyboard = new NumKeyboard( view , valueView, true, maxDigits, allowDecimal, initialValue, u(), null );
		
		
		android.widget.Button btnCancel = (android.widget.Button) view.findViewById( pl.com.galnolix.android.andropos.R.id.btn_numkbd_Cancel);
		android.widget.Button btnOK = (android.widget.Button) view.findViewById( pl.com.galnolix.android.andropos.R.id.btn_numkbd_OK);
		if( showButtons )
		{
			btnCancel.setOnClickListener( new android.view.View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					onCancelClicked();
				}
			} );
			
			btnOK.setOnClickListener(new android.view.View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					onOkClicked();
				}
			} );
		}
		else
		{
			btnCancel.setVisibility( android.view.View.GONE );
			btnOK.setVisibility( android.view.View.GONE );
		}
		
		if (commentEnabled)
		{
		    commentEdit.setCursorVisible(false);
            commentEdit.setOnClickListener(new android.view.View.OnClickListener()
            {
				@Override
                public void onClick(android.view.View v)
                {
					applyWindowFlags();
                }
            });

        }
        else
	    {
            commentEdit.setVisibility(android.view.View.GONE);
        }
		
		valueView.addTextChangedListener(new android.text.TextWatcher() 
		{
			
			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count ) 
			{
				listener.onValueEntered( s.toString() );
			}
			
			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after ) 
			{
				
			}
			
			@Override
			public void afterTextChanged( android.text.Editable s ) 
			{
				
			}
		});

		android.widget.Button btnAbc = (android.widget.Button) view.findViewById(pl.com.galnolix.android.andropos.R.id.lt_dlgnum_btnAbc);
		if(btnAbc != null)
		{
			if (!abcEnabled)
			{
				btnAbc.setVisibility(android.view.View.GONE);
			}
			else
			{
				btnAbc.setVisibility(android.view.View.VISIBLE);
				btnAbc.setOnClickListener(v -> onAbcClicked(v));
			}
		}

		if ( TAppAndroPos.getInstance().isBackgroundBlurEnabled() )
		{
			showBlurredBackground();
		}

		android.app.Dialog dialog = new android.app.Dialog( s());
		dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);

		if (isNexGoTerminal())
		{
			isPaymentTerminal();
		}
		dialog.setCancelable(true);
		dialog.setOnCancelListener(this);

		dialog.getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		if(!isNexGoTerminal())
		{
			Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
		}
		dialog.show();
		dialog.getWindow().getDecorView().setSystemUiVisibility(u().getWindow().getDecorView().getSystemUiVisibility());
		dialog.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		android.view.WindowManager wm = (android.view.WindowManager) u().getSystemService(android.content.Context.WINDOW_SERVICE);
		wm.updateViewLayout(dialog.getWindow().getDecorView(), dialog.getWindow().getAttributes());
		dialog.setCanceledOnTouchOutside( usesCustomKeyboard());
		return dialog;
	}

	public void setTextSize( float size )
	{
		textSize = size;
	}

	public void isPaymentTerminal() {
		android.view.View titleBar = view.findViewById(pl.com.galnolix.android.andropos.R.id.lt_dialog_mem_titleBar);
		android.widget.TextView titleTextView = (android.widget.TextView) view.findViewById(pl.com.galnolix.android.andropos.R.id.lt_dlgrp_title);
		if ( titleTextView != null )
		{
			if ( "".equals(getTitleText()) )
			{
				if( titleBar != null )
				{
					titleBar.setVisibility(android.view.View.GONE);
				}
			}
			else
			{
				titleTextView.setText(getTitleText());
			}
		} else
		{
			if ( this.f() != null )
			{
				this.f().setTitle(getTitleText());
			}
		}
	}

	@Override
	protected void onEscapeKey() 
	{
		onCancelClicked();
	}
    
	@Override
	protected void onEnterKey() 
	{
		onOkClicked();
	}

	@Override
	public boolean onInput( final String value) 
	{
		u().runOnUiThread( new Runnable()
		{
			
			@Override
			public void run() 
			{
				valueView.setText( value );
				onOkClicked();
			}
		});
		
		return true;
	}

    @Override
    public void d( Bundle savedInstanceState )
    {
        super.d( savedInstanceState );
        if( keyListenerEnabled )
        {
			f().setOnKeyListener(new android.content.DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey( android.content.DialogInterface dialog, int keyCode, android.view.KeyEvent event )
				{
					if( event.getAction() == android.view.KeyEvent.ACTION_DOWN)
					{
						if( event.getUnicodeChar() != 0 )
						{
							if( keyCode == android.view.KeyEvent.KEYCODE_ENTER)
							{
								onOkClicked();
							}
							else
							{
								numKeyboard.handleKey( keyCode, event );
							}
						}
					}

					return true;
				}
			} );
        }
    }

    @Override
    public void k()
    {
        super.k();
        if( view != null )
        {
            pl.com.galnolix.android.util.ViewUtils.applyDialogLayout( view, f() );
        }
    }


	public void setAbcEnabled(boolean enable) {
		this.abcEnabled = enable;
	}


	@Override
	public void m() {
		if(f() != null && H()) {
			f().setDismissMessage(null);
		}

		if (cancelListener6 != null) {
			cancelListener6.onCancel(null);
		}

		if (listener != null && !resultSent) {
			listener.onClosed();
			resultSent = true;
		}

		super.m();

		if (dialog != null) {
			dialog.dismiss();
		}
	}


	@Override
	public void onCancel(android.content.DialogInterface dialog) {
		super.onCancel(dialog);
	}
}
