/*
 * Builds a binary transaction record in one in-memory stream: the constructor writes a fixed
 * header with a zero length placeholder, each addEvent call appends an event block followed by its
 * parameter blocks, and toByteArray fills in the total length before returning the bytes. Each
 * block starts with a marker int and a length slot that is filled in once the block's body is
 * written, so every event must be added before toByteArray is called.
 */
package tv.evtaro.client.android;

import java.io.IOException;
import java.util.Map;

/* package */ class Transaction {
	private ByteArrayDataOutputStream output = new ByteArrayDataOutputStream();
	private int transactionLengthPosition;
	public Transaction() {
		try {
			output.writeInt(0x72a95002);//transaction header
			// Saved so that toByteArray can overwrite the zero written next with the final length.
			transactionLengthPosition = output.getDataLength();
			output.writeInt(0);//transaction length
			final int flags = 0x100;
			output.writeInt(flags);//transaction flags
			output.writeInt(0x2087e002);
			output.writeInt(8);//size of integers in bytes
		}
		catch (IOException ignore) {
		}
	}

	public void addEvent(int name,int family,int version,Map<Integer,Object> parameters,int return_index) {
		try {
			// The event length is measured from this marker, so it counts the marker and the
			// length slot as well as the body.
			final int eventStartPosition = output.getDataLength();
			output.writeInt(0xe3e97002);//event beginning
			final int eventLengthPosition = output.getDataLength();
			output.writeInt(0);//event length
			output.writeInt(name);//name
			output.writeInt(family);//family
			output.writeInt(version);//version
			// Any TemplateParameter among the values switches the event type; otherwise it stays
			// 0.
			int type = 0;
			if(null != parameters) {
				for(Map.Entry<Integer, Object> param : parameters.entrySet()) {
					if(param.getValue() instanceof TemplateParameter) {
						type = 0x640082;
					}
				}
			}
			output.writeInt(type);//type
			output.writeInt(return_index);//return_index
			if(null != parameters) {
				for(Map.Entry<Integer, Object> param : parameters.entrySet()) {
					final int parameterStartPosition = output.getDataLength();
					output.writeInt(0xda7a0002);//parameter beginning
					final int parameterLengthPosition = output.getDataLength();
					output.writeInt(0);//parameter length
					output.writeInt(param.getKey());//key
					Object value = param.getValue();
					if(value instanceof Integer) {
						output.writeInt(1);//type
						output.writeInt((Integer)value);//value
					} else if(value instanceof Long) {
						output.writeInt(2);//type
						output.writeLong((Long)value);//value
					} else if(value instanceof String) {
						output.writeInt(5);//type
						// No length prefix is written here; the parameter's length slot is what
						// bounds the string bytes.
						byte[] utf8 = ((String)value).getBytes("utf8");
						output.write(utf8);//value
					} else if(value instanceof TemplateParameter) {
						output.writeInt(11);//type
						TemplateParameter tp = ((TemplateParameter)value);
						output.writeInt(tp.returnIndex);//value
						output.writeInt(tp.eventName);
						output.writeInt(tp.eventGroup);
						output.writeInt(tp.eventVersion);
						output.writeInt(tp.parameterName);
						output.writeInt(tp.type);
					} else {
						throw new RuntimeException("unknown parameter type "+value.getClass().getName());
					}
					// For an Integer value the block is five ints: marker, length, key, type and
					// value.
					output.writeInt(parameterLengthPosition, output.getDataLength()-parameterStartPosition);
				}
			}
			output.writeInt(eventLengthPosition, output.getDataLength()-eventStartPosition);
		}
		catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	public byte[] toByteArray() {
		// The count runs from the start of the stream, so it includes the header ints written
		// before the length slot.
		output.writeInt(transactionLengthPosition, output.getDataLength());
		return output.toByteArray();
	}
}
