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

import app.dialogs3.KbdDialogFragment;
import app.dialogs3.PhraseDialog;
import app.dialogs3.NumericKeypad;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import app.catalog.Phrase;

@SuppressLint("ValidFragment")
@TargetApi(19)
public class TDialogNum extends KbdDialogFragment implements app.barcode.BarcodeListener 
{
	public interface NumDialogListener
	{
		void onClosed();
		
		void onValueEntered( String value );
		
		void onQuantityEntered( decimal.Decimal amount, String unit, String comment );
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
    private     NumericKeypad numKeyboard = null;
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
		super.dismiss();
	}

	private	void	onOkClicked()
	{
		attachKeyboardManager();
		decimal.Decimal amount;
		String editString = valueView.getText().toString();
		String commentString = commentEdit.getText().toString();

		try
		{
			amount = decimal.Amounts.parse(editString);
		}
		catch( NumberFormatException ne )
		{
			amount = decimal.Amounts.ZERO;
		}
		if( !resultSent )
		{
			listener.onQuantityEntered( amount, editString, commentString );
			resultSent = true;
		}
		
		if (dismissOnConfirm)
		{
			super.dismiss();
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
		dialog = new android.app.Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		dialog.getWindow().setWindowAnimations( pl.com.galnolix.android.andropos.R.style.dialog_animation);

		dialog.getWindow().setDimAmount(0f);
		dialog.getWindow().setLayout(
				android.view.WindowManager.LayoutParams.MATCH_PARENT,
				android.view.WindowManager.LayoutParams.MATCH_PARENT);
		dialog.getWindow().setGravity(android.view.Gravity.CENTER);

		dialog.getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		dialog.show();
		dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
		dialog.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		android.view.WindowManager wm = (android.view.WindowManager) getActivity().getSystemService(android.content.Context.WINDOW_SERVICE);
		wm.updateViewLayout(dialog.getWindow().getDecorView(), dialog.getWindow().getAttributes());


		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Bitmap bmp = pl.com.galnolix.android.ui.ViewUtils
								.blur(pl.com.galnolix.android.ui.ViewUtils.takeScreenshot(getActivity()), 16, getActivity());
						android.graphics.drawable.ColorDrawable cd = new android.graphics.drawable.ColorDrawable( android.graphics.Color.TRANSPARENT);
						android.graphics.drawable.BitmapDrawable bd = new android.graphics.drawable.BitmapDrawable( getActivity().getResources(), bmp);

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
		List<app.scale.Scale> items = TAppAndroPos.getInstance().getPosScales();
		int result = 0;
		
		if( items != null && items.size() != 0)
		{
			for(app.scale.Scale item : items )
			{
				if( !item.isBusy() )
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
		private	volatile decimal.Decimal result = null;
		private volatile app.scale.Scale item; 
		
		WeightReader( app.scale.Scale item )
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
	    
	    public synchronized decimal.Decimal getResult() 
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

	private	void readWeightFromScale() throws app.scale.ScaleException
	{
		final pl.com.galnolix.android.application.AppProgressDialog dlgProgress = new pl.com.galnolix.android.application.AppProgressDialog( getContext() );
		dlgProgress.setTitle(getString( pl.com.galnolix.android.andropos.R.string.activity_sale_scaleProgress) );
		dlgProgress.setIndeterminate(true);
		dlgProgress.setCancelable(false);
		dlgProgress.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
		dlgProgress.bindActivity( getActivity() );


		final pl.com.galnolix.android.progress.ProgressCallback progress = new pl.com.galnolix.android.progress.ProgressCallback(dlgProgress, getActivity());
		
		Runnable getGoods = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{					
					decimal.Decimal amount = decimal.Amounts.ZERO;
					List<app.scale.Scale> items = TAppAndroPos.getInstance().getPosScales();
					List<WeightReader> readers = new ArrayList<WeightReader>();

					for(app.scale.Scale item : items)
					{
						if( !item.isBusy() )
						{
							WeightReader reader = new WeightReader(item);
							new Thread( reader).start();
							readers.add( reader);
						}							
					}
					
					// no reader was started (every scale busy): nothing to poll
					if( readers.isEmpty() )
						return;
					// poll the readers until one returns a weight or all of them have finished
					Exception error = null;
					boolean done = true;
					boolean success = false;
					while( done )
					{
						int count = 0;
						for( WeightReader reader : readers )
						{
							progress.setMessage(getString( pl.com.galnolix.android.andropos.R.string.activity_sale_scaleProgressDesc));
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
								fiscal.text.StringUtils.sleep(50);
							}
						}
					}
					
					final boolean foundCopy = success;
					final Exception errorCopy = error;
					final decimal.Decimal amountCopy = amount;

					getActivity().runOnUiThread( new Runnable()
					{
						@Override
						public void run()
						{
							if( !foundCopy )
							{
								((ActivitySale) getActivity()).showError( errorCopy);
							}
							try
							{
								android.widget.TextView ediQuantity = (android.widget.TextView) view.findViewById( pl.com.galnolix.android.andropos.R.id.lt_dlgnum_tvEdit);
								if( amountCopy.doubleValue() != 0 )
								{
									ediQuantity.setText(decimal.Amounts.copyOf(amountCopy).formatWithDigits(3));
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
		toggleSoftInput2();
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
						valueView.setText( text + fiscal.text.StringUtils.fromBytes(new byte[]{ch}));
					}
				}
				return true;
			}
		};
        if( this.getDialog() != null )
        {
        	this.getDialog().setOnKeyListener( keyListener );
        }
	}
    private	void applyWindowFlags()
	{
		if( ++commentOpenCount == 1 )
		{
			String comment_title = getString( pl.com.galnolix.android.andropos.R.string.dlg_invoice_comment_title);
			String hintText = getString( pl.com.galnolix.android.andropos.R.string.dlg_invoice_comment_hint);
			String commentText = commentEdit.getText().toString();
			app.util.ResultCallback callback = new app.util.ResultCallback()
			{
				private	void finish()
				{
					commentOpenCount = 0;
					keyboardManager.addListener(numKeyboard);
					detachKeyboardManager();
				}

				@Override
				public void onSuccess(Object result)
				{
					commentEdit.setText((String)result);
					finish();
				}

				@Override
				public void onFailure(Object result)
				{
					finish();
				}
			};

			PhraseDialog dialog = new PhraseDialog( Phrase.PhraseType.pWZPhrase, comment_title, commentText, hintText, dialogInterface -> resetCommentState(dialogInterface), callback, true);

			if( ( getActivity() != null ) )
			{
				keyboardManager.clearListeners();
				dialog.show( getActivity().getSupportFragmentManager(), "");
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
    public void onResume()
    {
		if( TAppAndroPos.getInstance().getDeviceProfile().isNextFamily() == true )
		{
			if( TAppAndroPos.getInstance().isSdkAtLeast( 19 ) )
			{
				if( this.getDialog() != null )
				{
					window = this.getDialog().getWindow();
					window.setFlags( android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN );
					window.getDecorView().setSystemUiVisibility( android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN);
				}
			}
		}
		if( numKeyboard != null )
		{
			TAppAndroPos.getInstance().getSpecialKeyHandler().clearListeners();
			TAppAndroPos.getInstance().getSpecialKeyHandler().addListener( numKeyboard);
		}

		if( registerScanner )
		{
			app.barcode.BarcodeReader reader = TAppAndroPos.getInstance().getCardService();
			reader.removeAllListeners();
			reader.addListener( this);
		}

    	super.onResume();
    }


	@Override
	public void onPause()
	{
		if( numKeyboard != null )
		{
			if( keyboardManager != null )
			{
				keyboardManager.removeListener(numKeyboard);
			}
		}
		if( registerScanner )
		{
    		app.barcode.BarcodeReader reader = TAppAndroPos.getInstance().getCardService();
    		if( reader != null )
    		{
    			reader.removeListener(this);
    		}
		}
		super.onPause();
	}

	@SuppressLint("InflateParams")
	@Override
	public android.app.Dialog onCreateDialog( Bundle savedInstanceState )
	{
		getActivity().setTheme(TAppAndroPos.getInstance().getThemeResId(true));
		int id = pl.com.galnolix.android.ui.ViewUtils.resolveAttribute(getActivity().getTheme(), pl.com.galnolix.android.andropos.R.attr.alt_dialognum);
		view = getActivity().getLayoutInflater().inflate( id, null);
		setCancelable(true);

		valueView = (android.widget.TextView) view.findViewById(pl.com.galnolix.android.andropos.R.id.lt_dlgnum_tvEdit);


		if( !isTerminalModelKeyboard() )
		{
			titleView = (android.widget.TextView) view.findViewById( pl.com.galnolix.android.andropos.R.id.lt_dialognum_tvTitle );
			titleView.setText( title );
		}

        if( textSize > 0 )
        {
            valueView.setTextSize( android.util.TypedValue.COMPLEX_UNIT_DIP, textSize );
        }

		android.widget.Button btnGetWeight = (android.widget.Button) view.findViewById( pl.com.galnolix.android.andropos.R.id.lt_dlgnum_getWeight );
		if ( showWeightButton && hasWeightScales() && !isTerminalModelKeyboard())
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
					catch( app.scale.ScaleException ex )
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
 
		numKeyboard = new NumericKeypad( view , valueView, true, maxDigits, allowDecimal, initialValue, getActivity(), null );
		
		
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

		android.app.Dialog dialog = new android.app.Dialog( getContext());
		dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);

		if (isTerminalModelKeyboard())
		{
			isPaymentTerminal();
		}
		dialog.setCancelable(true);
		dialog.setOnCancelListener(this);

		dialog.getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		if(!isTerminalModelKeyboard())
		{
			Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
		}
		dialog.show();
		dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
		dialog.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		android.view.WindowManager wm = (android.view.WindowManager) getActivity().getSystemService(android.content.Context.WINDOW_SERVICE);
		wm.updateViewLayout(dialog.getWindow().getDecorView(), dialog.getWindow().getAttributes());
		dialog.setCanceledOnTouchOutside( isCancelable());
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
			if ( this.getDialog() != null )
			{
				this.getDialog().setTitle(getTitleText());
			}
		}
	}

	@Override
	protected void onBackPressed() 
	{
		onCancelClicked();
	}
    
	@Override
	protected void onEnterPressed() 
	{
		onOkClicked();
	}

	@Override
	public boolean accept( final String value) 
	{
		getActivity().runOnUiThread( new Runnable()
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
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );
        if( keyListenerEnabled )
        {
			getDialog().setOnKeyListener(new android.content.DialogInterface.OnKeyListener()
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
								numKeyboard.dispatchKey( keyCode, event );
							}
						}
					}

					return true;
				}
			} );
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if( view != null )
        {
            app.util.AndroidUtils.relayoutParents( view, getDialog() );
        }
    }


	public void setAbcEnabled(boolean enable) {
		this.abcEnabled = enable;
	}


	@Override
	public void onDestroyView() {
		if(getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}

		if (cancelListener6 != null) {
			cancelListener6.onCancel(null);
		}

		if (listener != null && !resultSent) {
			listener.onClosed();
			resultSent = true;
		}

		super.onDestroyView();

		if (dialog != null) {
			dialog.dismiss();
		}
	}


	@Override
	public void onCancel(android.content.DialogInterface dialog) {
		super.onCancel(dialog);
	}
}
