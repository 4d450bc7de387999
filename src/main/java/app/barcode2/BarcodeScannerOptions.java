/*
 * Holds barcode detection settings made through the nested Builder. setFormats folds format flags
 * into one int, and build copies the builder's fields into an options object. The object's
 * equality and hash cover the format mask, the unknown flag and the executor.
 */
package app.barcode2;

import com.google.android.gms.common.internal.Objects;

import java.util.concurrent.Executor;

/**
 * Options for barcode detection.
 */
public class BarcodeScannerOptions
{
	
	/**
	 * Builder of {@link BarcodeScannerOptions}.
	 */
	public static class Builder
	{
		
		private int formats = 0;
		private boolean allowUnknown;
		private Executor executor;
		
		/**
		 * Sets the barcode formats to be detected; all given formats are combined.
		 */
		public Builder setFormats(int format, int... more)
		{
			// The first flag replaces any earlier value, so repeated calls don't accumulate;
			// setFormats(1, 2, 4) ORs the flags to 7.
			this.formats = format;
			// A null varargs array, as from an explicit null argument, leaves only the first flag.
			if (more != null)
			{
				for (int i = 0; i < more.length; i++)
				{
					formats |= more[i];
				}
			}
			return this;
		}
		
		public BarcodeScannerOptions build()
		{
			return new BarcodeScannerOptions(formats, allowUnknown, executor, null, null);
		}
	}
	
	private final int formats;
	
	private final boolean allowUnknown;
	
	private final Executor executor;
	
	BarcodeScannerOptions(
			int formats,
			boolean allowUnknown,
			Executor executor,
			DetectorListener detectorListener,
			ScanCallback scanCallback)
	{
		this.formats = formats;
		this.allowUnknown = allowUnknown;
		this.executor = executor;
	}
	
	public final int getFormats()
	{
		return this.formats;
	}
	
	public final DetectorListener getDetectorListener()
	{
		return null;
	}
	
	public final Executor getExecutor()
	{
		return this.executor;
	}
	
	public final boolean isAllowUnknown()
	{
		return this.allowUnknown;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		if (!(obj instanceof BarcodeScannerOptions))
		{
			return false;
		}
		BarcodeScannerOptions that = (BarcodeScannerOptions) obj;
		// Executors are compared through Objects.equal, so two null executors count as equal.
		return this.formats == that.formats &&
				this.allowUnknown == that.allowUnknown &&
				Objects.equal(executor, that.executor) &&
				Objects.equal(null, null);
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hashCode(formats, allowUnknown, executor, null);
	}
}
