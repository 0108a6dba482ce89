/*
 * Defines a Binder interface for Bluetooth focus, placing a phone call and reading Bluetooth
 * connection state, together with its server and client halves. A service extends Stub and
 * implements the four methods, and onTransact unpacks each incoming call by its code and writes
 * the result back. A client passes the IBinder it receives to asInterface, which yields either the
 * local object or a Proxy that packs each call into a Parcel and sends it with the matching code.
 * Both sides must agree on the descriptor, the code numbers and the argument order.
 */
package com.alterex.settings;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISettingsService extends IInterface{
	public boolean requestBTFocus() throws RemoteException;
	public boolean abandonBTFocus() throws RemoteException;
	public void takePhone(String phoneNumber) throws RemoteException;
	public boolean isBTconnect() throws RemoteException;

	public static abstract class Stub extends Binder implements ISettingsService {
		private static final String DESCRIPTOR = "com.alterex.settings.ISettingsService";

		/**
		 * Codes count up from FIRST_CALL_TRANSACTION, the first code open to user calls, so they
		 * stay apart from system codes such as INTERFACE_TRANSACTION; renumbering one side alone
		 * would route calls to the wrong method.
		 */
		static final int TRANSACTION_requestBTFocus = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_abandonBTFocus = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_takePhone = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_isBTconnect = IBinder.FIRST_CALL_TRANSACTION + 3; // 是否蓝牙连接

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, the object itself when the service lives in this process
		 * (found through the descriptor the constructor attached), and otherwise a Proxy that
		 * crosses the process boundary.
		 */
		public static ISettingsService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj
					.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof ISettingsService) {
				return (ISettingsService) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			// Each case first checks the interface token the Proxy wrote, then reads arguments in
			// the order they were written, runs the method, and writes the no-exception marker
			// before any result; booleans travel as an int, 1 or 0. Unknown codes fall through to
			// Binder's default handling.
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_requestBTFocus: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.requestBTFocus();
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_abandonBTFocus: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.abandonBTFocus();
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_takePhone: {
				data.enforceInterface(DESCRIPTOR);
				String s = data.readString();
				this.takePhone(s);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isBTconnect: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isBTconnect();
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ISettingsService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public boolean requestBTFocus() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flag 0 makes this a blocking call that waits for the reply; readException
					// rethrows any exception the service reported before the result int is read.
					mRemote.transact(Stub.TRANSACTION_requestBTFocus, _data,
							_reply, 0);
					_reply.readException();
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean abandonBTFocus() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_abandonBTFocus, _data,
							_reply, 0);
					_reply.readException();
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void takePhone(String number) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(number);
					mRemote.transact(Stub.TRANSACTION_takePhone, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isBTconnect() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isBTconnect, _data,
							_reply, 0);
					_reply.readException();
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}

}
