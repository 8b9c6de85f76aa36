/*
 * A DataOutputStream that writes into its own growable array, adding getDataLength and an in-place
 * writeInt(position, value) so callers can patch placeholders later.
 */
package tv.evtaro.client.android;

import java.io.DataOutputStream;
import java.io.IOException;

class ByteArrayDataOutputStream extends DataOutputStream {
	protected byte [] data;
	protected int dataLength;

	public ByteArrayDataOutputStream () {
		super (null);
		// super(null) cannot pass this, so out is set afterwards; inherited methods such as
		// writeInt then call back into the write overrides below.
		this.out = this;
		data = new byte [64];
		dataLength = 0;
	}

	public void write (byte[] buffer) throws IOException {
		write (buffer, 0, buffer.length);
	}

	public void write (byte[] buffer, int offset, int count) throws IOException {
		if (offset < 0 || offset > buffer.length || count < 0
				|| count > buffer.length - offset) {
			throw new IndexOutOfBoundsException ("Index out of bounds");
		}
		if (count == 0) {
			return;
		}
		expand (count);
		// Copy provided array into our buffer
		System.arraycopy (buffer, offset, data, dataLength, count);
		dataLength += count;
	}

	public void write (int oneByte) throws IOException {
		if (dataLength == data.length) {
			expand (1);
		}
		data[dataLength++] = (byte) oneByte;
	}

	public byte[] toByteArray () {
		byte[] newArray = new byte [dataLength];

		System.arraycopy (data, 0, newArray, 0, dataLength);
		return newArray;
	}

	public int getDataLength () {
		return dataLength;
	}

	/**
	 * Big-endian like DataOutputStream.writeInt, but it neither grows the array nor moves
	 * dataLength, so position should point at four bytes already written.
	 */
	public void writeInt (int position, int value) {
		data [position] = (byte)(value >> 24);
		data [position + 1] = (byte)(value >> 16);
		data [position + 2] = (byte)(value >> 8);
		data [position + 3] = (byte)value;
	}

	private void expand (int length) {
		if (dataLength + length <= data.length)
			return;
		// Grows to twice the needed size: 62 bytes held plus a 4-byte write gives (62 + 4) * 2 =
		// 132.
		byte[] newData = new byte [(dataLength + length) * 2];
		System.arraycopy(data, 0, newData, 0, dataLength);

		data = newData;
	}
}
