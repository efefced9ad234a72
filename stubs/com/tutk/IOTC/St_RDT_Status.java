/*
 * Stand-in for the TUTK SDK's RDT channel status (see IOTCAPIs): filled by RDT_Status_Check.
 */
package com.tutk.IOTC;

public class St_RDT_Status
{
	/** Bytes that came from the device and wait to be read. */
	public int BufSizeInRecvQueue;
}
