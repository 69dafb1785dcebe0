/*
 * Stand-in for the outside FFT library that FilterPlayer and WavSpectrumReader were written
 * against (not served by any registry). It hands the work to JTransforms' FloatFFT_1D, whose
 * real-FFT layout is the packed one the filters expect: data[0] = DC, data[1] = Nyquist,
 * data[2k], data[2k+1] = real and imaginary parts of bin k. The inverse scales by 1/n, so a
 * forward transform followed by the inverse gives the input back.
 */
package ext.audio.dsp.spectral.fft;

import org.jtransforms.fft.FloatFFT_1D;

public class Fft {

	private final FloatFFT_1D fft;

	public Fft(int size) {
		fft = new FloatFFT_1D(size);
	}

	/** Forward real FFT in place, starting at offset. */
	public void transform(float[] data, int offset) {
		fft.realForward(data, offset);
	}

	/** Forward (inverse false) or scaled inverse (inverse true) real FFT in place. */
	public void transform(float[] data, boolean inverse) {
		if (inverse) {
			fft.realInverse(data, true);
		} else {
			fft.realForward(data);
		}
	}
}
