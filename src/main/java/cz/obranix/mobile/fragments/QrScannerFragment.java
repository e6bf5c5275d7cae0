/*
 * Shows a camera preview that decodes only QR codes. onResume attaches the result handler and
 * starts the camera, and onPause stops it. In standalone mode the first decoded text goes back to
 * the host activity as a result extra, and the activity finishes. Otherwise each result is dropped
 * and scanning resumes.
 */
package cz.obranix.mobile.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QrScannerFragment extends Fragment implements ZXingScannerView.ResultHandler
{
	public static final String LOG_TAG = "QR";
	private ZXingScannerView       scannerView;
	private boolean                standalone;
	private List<BarcodeFormat> barcodeFormats = new ArrayList<>();

	public static QrScannerFragment newInstance(boolean standalone)
	{
		QrScannerFragment qrFragment = new QrScannerFragment();
		Bundle bundle = new Bundle();
		// onCreate reads this same key, so the two strings must stay identical.
		bundle.putBoolean("IS_STANDOLNE_PARAM", standalone);
		qrFragment.setArguments(bundle);
		return qrFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Clearing first keeps the list at exactly one format, even if onCreate runs again on this
		// instance.
		barcodeFormats.clear();
		barcodeFormats.add(BarcodeFormat.QR_CODE);
		if (getArguments() != null)
		{
			standalone = getArguments().getBoolean("IS_STANDOLNE_PARAM");
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		scannerView = new ZXingScannerView(getActivity());
		scannerView.setFilterTouchesWhenObscured(true);
		return scannerView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The handler is set again on each resume, paired with the camera restart.
		scannerView.setResultHandler(this);
		scannerView.startCamera(-1);
		scannerView.setAutoFocus(true);
		scannerView.setFormats(barcodeFormats);
		scannerView.setAspectTolerance(0.5f);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stops the camera while paused; onResume starts it again.
		scannerView.stopCamera();
	}

	@Override
	public void handleResult(Result result)
	{
		try
		{
			// When not standalone, a scan result is ignored and the preview goes on.
			if (standalone)
			{
				Intent scanResultData = new Intent();
				// The scanned text is stored under this key for the host's caller to read.
				scanResultData.putExtra("QR_CODE_ACTIVITY_DATA_KEY", result.getText());
				if (getActivity() != null)
				{
					getActivity().setResult(Activity.RESULT_OK, scanResultData);
					getActivity().finish();
				}
			}
			else
			{
				// Without this call, the scanner stops delivering results after the first one.
				scannerView.resumeCameraPreview(this);
			}
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, ex.getMessage());
		}
	}
}
