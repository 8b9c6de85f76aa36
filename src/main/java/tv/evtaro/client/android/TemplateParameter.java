/*
 * Plain holder telling where a templated parameter gets its value: the earlier event's return
 * index, that result's event name, group and version, the field to read, and a type that defaults
 * to 0.
 */
package tv.evtaro.client.android;

class TemplateParameter {
	public int returnIndex;
	public int eventName;
	public int eventGroup;
	public int eventVersion;
	public int parameterName;
	public int type;

	public TemplateParameter (int returnIndex, int eventName, int eventGroup, int eventVersion,
			int parameterName, int type) {
		this.returnIndex = returnIndex;
		this.eventName = eventName;
		this.eventGroup = eventGroup;
		this.eventVersion = eventVersion;
		this.parameterName = parameterName;
		this.type = type;
	}

	public TemplateParameter (int returnIndex, int eventName, int eventGroup, int eventVersion,
			int parameterName) {
		this (returnIndex, eventName, eventGroup, eventVersion, parameterName, 0);
	}
}
