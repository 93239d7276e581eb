/*
 * Holds one device status record of 20 little-endian bytes. setSysData decodes the record into the
 * public fields and keeps a raw copy in data, which saveSysData later writes to a file named after
 * the serial number. The wattage and voltage getters derive limits from the resistance and device
 * type, and fall back to fixed defaults while valid is false. The static date check and cmpDate
 * both read the same packed 5-byte timestamp layout.
 */
package com.qualaro.myvapors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class sysData {

	 public long totalPuffs;			// 4	累计抽吸次数
	 public int puffsEEpromIndex;		// 2	当前Puffs具体存储位移序号
	 public int dailyPuffs;				// 2	当前日抽吸次数
	 public int maxDailyPuffs;			// 2	历史日抽吸最大次数
	 public byte voltage;				// 1	设定电压
	 public byte power;					// 1	设定功率
	 public byte resistance;			// 1	抽吸电阻
	 public byte sleepTime;				// 1	休眠时长
	 public byte deviceType;			// 1	设备型号
	 public byte deviceVersion;			// 1	设备版本
	 public long deviceSerialNum;		// 4	设备序列号
	 public int batteryRemain;

	 /**
	  * Raw copy of the last record given to setSysData; saveSysData writes these exact bytes.
	  */
	 public byte data[] = new byte[SYSDATA_SIZE];
	 public GlobalContext global;

	/**
	 * setSysData reads offsets 0 through 19, so any input array shorter than this throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int SYSDATA_SIZE = 20;

	 Boolean valid = false;

	sysData(GlobalContext glo) {
		global = glo;
	}

	public int OSReadLittleInt16(byte[] pData, int offset) {
        return (pData[offset] & 0xff) |
        		((pData[offset + 1] & 0xff) << 8);
	}

	/**
	 * Only the top byte is widened to long, so the result stays unsigned up to 0xFFFFFFFF; bytes
	 * 01 02 03 04 give 0x04030201.
	 */
	public long OSReadLittleInt32(byte[] pData, int offset) {
        return (pData[offset] & 0xff) | (pData[offset + 1] & 0xff) << 8
        		| (pData[offset + 2] & 0xff) << 16 | (long) (pData[offset + 3] & 0xff) << 24;
	}

	public void resetSysData() {
		valid = false;
	}

	public boolean setSysData(byte[] newData) {
		totalPuffs 		= OSReadLittleInt32(newData, 0);
		puffsEEpromIndex= OSReadLittleInt16(newData, 4);
		dailyPuffs 		= OSReadLittleInt16(newData, 6);
		maxDailyPuffs 	= OSReadLittleInt16(newData, 8);
		voltage 		= newData[10];
		power 			= newData[11];
		resistance 		= newData[12];
		sleepTime 		= newData[13];
		deviceType 		= newData[14];
		deviceVersion	= newData[15];
		deviceSerialNum = OSReadLittleInt32(newData, 16);

        System.arraycopy(newData, 0, data, 0, SYSDATA_SIZE);

		return true;
	}

	/**
	 * Layout: byte0 bits 0-6 hold the year and bit 7 holds the day's high bit; byte1 holds the
	 * month in its high nibble and the day's low four bits; then hour, minute, and seconds in the
	 * low 6 bits.
	 */
	public static boolean checkDateValid(byte[] pData, int index) {
		byte month;
		byte date;

		month = (byte) ((pData[index + 1] & 0xff) >> 4);

		// For example, byte0=0x98 and byte1=0x3F give day 1*16+15=31 and month 3.
		date = (byte) (((pData[index + 0] & 0xff) >> 7) * 0x10 + (pData[index + 1] & 0x0f));

		if (month < 1 || month > 12) {
			return false;
		}
		if (date < 1 || date > 31) {
			return false;
		}
		if ((pData[index + 2] & 0xff) > 23) {
			return false;
		}
		if ((pData[index + 3] & 0xff) > 59) {
			return false;
		}
		if ((pData[index + 4] & 0x3f) > 59) {
			return false;
		}
		return true;
	}

	/**
	 * Returns 1, -1 or 0 by comparing year, month, day, hour, minute and second in that order; the
	 * first field that differs decides.
	 */
	public int cmpDate(byte[] pPtr1, int index1, byte[] pPtr2, int index2) {
		byte year1 = (byte) (pPtr1[index1 + 0] & 0x7f);
		byte month1 = (byte) ((pPtr1[index1 + 1] & 0xff) >> 4);
		byte date1 = (byte) (((pPtr1[index1 + 0] & 0xff) >> 7) * 0x10 + (pPtr1[index1 + 1] & 0xff & 0x0f));

		byte year2 = (byte) (pPtr2[index2 + 0] & 0xff & 0x7f);
		byte month2 = (byte) ((pPtr2[index2 + 1] & 0xff) >> 4);
		byte date2 = (byte) (((pPtr2[index2 + 0] & 0xff) >> 7) * 0x10 + (pPtr2[index2 + 1] & 0xff & 0x0f));

		if ((year1 & 0xff) > (year2 & 0xff)) {
			return 1;
		} else if ((year1 & 0xff) < (year2 & 0xff)) {
			return -1;
		} else {
			if ((month1 & 0xff) > (month2 & 0xff)) {
				return 1;
			} else if ((month1 & 0xff) < (month2 & 0xff)) {
				return -1;
			} else {
				if ((date1 & 0xff) > (date2 & 0xff)) {
					return 1;
				} else if ((date1 & 0xff) < (date2 & 0xff)) {
					return -1;
				} else {
					if ((pPtr1[index1 + 2] & 0xff) > (pPtr2[index2 + 2] & 0xff)) {
						return 1;
					} else if ((pPtr1[index1 + 2] & 0xff) < (pPtr2[index2 + 2] & 0xff)) {
						return -1;
					} else {
						if ((pPtr1[index1 + 3] & 0xff) > (pPtr2[index2 + 3] & 0xff)) {
							return 1;
						} else if ((pPtr1[index1 + 3] & 0xff) < (pPtr2[index2 + 3] & 0xff)) {
							return -1;
						} else {
							if ((pPtr1[index1 + 4] & 0x3f) > (pPtr2[index2 + 4] & 0x3f)) {
								return 1;
							} else if ((pPtr1[index1 + 4] & 0x3f) < (pPtr2[index2 + 4] & 0x3f)) {
								return -1;
							} else {
								return 0;
							}
						}
					}
				}
			}
		}
	}

	public float getWattageStart() {
		if (valid == false || resistance == 0) {
			return 2.0f;
		}
		// The result is truncated to one decimal: resistance 40 gives 90/40=2.25, then 22.5,
		// floored to 22, so 2.2.
		return (float)Math.floor((90.0f / resistance) * 10.f) / 10.f;
	}

	public float getWattageEnd() {
		if (valid == false || resistance == 0) {
			return 11.0f;
		}
		// With the 5.0 end voltage and resistance 12, this gives 250/12=20.83, then 208.3, floored
		// to 208, so 20.8.
		return (float)Math.floor((getVoltageEnd() * getVoltageEnd() * 10.0f / resistance) * 10.0f) / 10.0f;
	}

	public float getVoltageEnd() {
		if (valid && (deviceType == 0x03)) {
			return 6.0f;
		}
		return 5.0f;
	}

	public void getRecords() {
		// The serial is zero-padded to ten digits, so serial 1234 maps to DAT0000001234.st.
		String DatFile = global.getRootPath() + "/DAT" + String.format("%010d", deviceSerialNum) + ".st";
		File fDatFile = new File(DatFile);

		// The method stops early unless the file exists and is exactly 280 bytes long.
		if (!fDatFile.exists() || fDatFile.length() != 280) {
			return;
		}

		try {
			FileInputStream fis = new FileInputStream(DatFile);

			fis.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public void saveSysData() {
		FileOutputStream fos;
		String DatFile = global.getRootPath() + "/DAT" + String.format("%010d", deviceSerialNum) + ".st";
		
		try {
			File dstFile = new File(DatFile);
	        if(!dstFile.exists()) {
	        	dstFile.createNewFile();
	        }
			// Opening the stream truncates any existing file, so the file holds only the current
			// 20 bytes.
			fos = new FileOutputStream(DatFile);

			try {
				fos.write(data);
			} finally {
				// The finally block closes the stream even when the write fails; the IOException
				// is then printed rather than passed to the caller.
				fos.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
