package com.valvatra.WorkAudioBook.text;

public final class DoubleUtils
{
public static int hashDouble(double value)
{
	// -0.0 is taken as 0.0, since == finds them equal.
	long bits = Double.doubleToRawLongBits(value == 0 ? 0.0 : value);
	// Folds 64 bits into 32 as Double.hashCode does, but on raw bits, so different NaN patterns
	// may hash differently.
	return (int)(bits ^ (bits >>> 32));
}

public static double fraction(double value)
{
	// The remainder keeps the sign: -2.25 gives -0.25.
	return value % 1.0;
}

}
