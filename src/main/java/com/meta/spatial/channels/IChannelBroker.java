/*
 * Defines a Binder IPC contract for a broker that registers Messengers under ChannelId keys with a
 * type token, looks them up, and finds channels by type or by advertised capability. Callers get
 * an implementation through Stub.asInterface, which returns the local object in the same process
 * and otherwise a Proxy that packs each call into a Parcel with the interface token and a numeric
 * transaction code. On the service side Stub.onTransact reads the arguments back in the same
 * order, checks nothing is left over, calls the abstract method and writes the reply. Proxy writes
 * and Stub reads must keep the same field order and codes, or each side misreads the other.
 */
package com.meta.spatial.channels;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IChannelBroker extends IInterface {
   /**
    * Stub and Proxy repeat this same literal instead of referring to the constant, so a change
    * here must be made in every copy.
    */
   public static final String DESCRIPTOR = "com.meta.spatial.channels.IChannelBroker";

   void registerChannel(ChannelId channelId, Messenger messenger, String typeToken) throws RemoteException;

   void unregisterChannel(ChannelId channelId) throws RemoteException;

   Messenger lookupChannel(ChannelId channelId) throws RemoteException;

   List<ChannelId> discoverByType(String typeToken) throws RemoteException;

   List<ChannelId> discoverByCapability(String capability) throws RemoteException;

   void advertiseCapability(ChannelId ownerId, String capability) throws RemoteException;

   void removeCapability(ChannelId ownerId, String capability) throws RemoteException;

   abstract class Stub extends Binder implements IChannelBroker {
      /**
       * onTransact and Proxy use the bare numbers 1 to 7 rather than these constants; both sides
       * must keep the same number for each method.
       */
      static final int TRANSACTION_registerChannel = 1;
      static final int TRANSACTION_unregisterChannel = 2;
      static final int TRANSACTION_lookupChannel = 3;
      static final int TRANSACTION_discoverByType = 4;
      static final int TRANSACTION_discoverByCapability = 5;
      static final int TRANSACTION_advertiseCapability = 6;
      static final int TRANSACTION_removeCapability = 7;

      public Stub() {
         // Registers this object under the descriptor so queryLocalInterface in asInterface finds
         // it within the same process and calls go straight to it without marshalling.
         this.attachInterface(this, "com.meta.spatial.channels.IChannelBroker");
      }

      public static IChannelBroker asInterface(IBinder obj) {
         if (obj == null) {
            return null;
         } else {
            IInterface iin = obj.queryLocalInterface("com.meta.spatial.channels.IChannelBroker");
            // A null binder gives null; a local object of this interface is returned as is;
            // anything else, such as a binder from another process, is wrapped in a Proxy.
            return iin != null && iin instanceof IChannelBroker ? (IChannelBroker)iin : new Stub.Proxy(obj);
         }
      }

      @Override
      public IBinder asBinder() {
         return this;
      }

      @Override
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         String descriptor = "com.meta.spatial.channels.IChannelBroker";
         // Only codes in the user range 1 to 16777215 carry an interface token, so system codes
         // such as the descriptor query below skip the check.
         if (code >= 1 && code <= 16777215) {
            // Reads the token written by writeInterfaceToken and throws if it does not match the
            // descriptor, so a caller of a different interface cannot reach these methods.
            data.enforceInterface(descriptor);
         }

         switch (code) {
            default:
               // Unknown codes fall through to Binder's own handling, which returns false for
               // codes it does not know.
               return super.onTransact(code, data, reply, flags);
            case 1: {
               ChannelId channelId = data.readTypedObject(ChannelId.CREATOR);
               Messenger messenger = data.readTypedObject(Messenger.CREATOR);
               String typeToken = data.readString();
               // Throws if unread bytes remain, so an argument added on the Proxy side but not
               // read here fails the call instead of being silently dropped.
               data.enforceNoDataAvail();
               this.registerChannel(channelId, messenger, typeToken);
               // Written before any result; Proxy's readException consumes this header and
               // rethrows an exception the service reported.
               reply.writeNoException();
               return true;
            }
            case 2: {
               ChannelId channelId = data.readTypedObject(ChannelId.CREATOR);
               data.enforceNoDataAvail();
               this.unregisterChannel(channelId);
               reply.writeNoException();
               return true;
            }
            case 3: {
               ChannelId channelId = data.readTypedObject(ChannelId.CREATOR);
               data.enforceNoDataAvail();
               Messenger _result = this.lookupChannel(channelId);
               reply.writeNoException();
               // Flag 1 marks a return value; a null Messenger is written as a null marker, and
               // Proxy's readTypedObject gives null back.
               reply.writeTypedObject(_result, 1);
               return true;
            }
            case 4: {
               String typeToken = data.readString();
               data.enforceNoDataAvail();
               List<ChannelId> _result = this.discoverByType(typeToken);
               reply.writeNoException();
               // A null list is written with length -1, which Proxy's createTypedArrayList turns
               // back into null rather than an empty list.
               reply.writeTypedList(_result, 1);
               return true;
            }
            case 5: {
               String capability = data.readString();
               data.enforceNoDataAvail();
               List<ChannelId> _result = this.discoverByCapability(capability);
               reply.writeNoException();
               reply.writeTypedList(_result, 1);
               return true;
            }
            case 6: {
               ChannelId ownerId = data.readTypedObject(ChannelId.CREATOR);
               String capability = data.readString();
               data.enforceNoDataAvail();
               this.advertiseCapability(ownerId, capability);
               reply.writeNoException();
               return true;
            }
            case 7: {
               ChannelId ownerId = data.readTypedObject(ChannelId.CREATOR);
               String capability = data.readString();
               data.enforceNoDataAvail();
               this.removeCapability(ownerId, capability);
               reply.writeNoException();
               return true;
            }
            // This is IBinder.INTERFACE_TRANSACTION, outside the user range, answered with the
            // descriptor and no token check.
            case 1598968902:
               reply.writeString(descriptor);
               return true;
         }
      }

      /**
       * Client side of the contract: each method packs its arguments in the order the matching
       * onTransact case reads them and blocks on the remote binder.
       */
      private static class Proxy implements IChannelBroker {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         @Override
         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "com.meta.spatial.channels.IChannelBroker";
         }

         @Override
         public void registerChannel(ChannelId channelId, Messenger messenger, String typeToken) throws RemoteException {
            // Both parcels come from the pool and are recycled in finally, so they are returned
            // even when transact or readException throws.
            Parcel _data = Parcel.obtain(this.asBinder());
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.meta.spatial.channels.IChannelBroker");
               // Flag 0 is the plain argument flag; a null channelId goes as a null marker and the
               // service receives null. The order channelId, messenger, typeToken must match case
               // 1.
               _data.writeTypedObject(channelId, 0);
               _data.writeTypedObject(messenger, 0);
               _data.writeString(typeToken);
               // Flags 0 makes this a synchronous call that waits for the reply, so an exception
               // thrown by the service comes back through readException.
               this.mRemote.transact(1, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }
         }

         @Override
         public void unregisterChannel(ChannelId channelId) throws RemoteException {
            Parcel _data = Parcel.obtain(this.asBinder());
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.meta.spatial.channels.IChannelBroker");
               _data.writeTypedObject(channelId, 0);
               this.mRemote.transact(2, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }
         }

         @Override
         public Messenger lookupChannel(ChannelId channelId) throws RemoteException {
            Parcel _data = Parcel.obtain(this.asBinder());
            Parcel _reply = Parcel.obtain();

            Messenger _result;
            try {
               _data.writeInterfaceToken("com.meta.spatial.channels.IChannelBroker");
               _data.writeTypedObject(channelId, 0);
               this.mRemote.transact(3, _data, _reply, 0);
               _reply.readException();
               // Read only after readException, since the reply starts with the exception header
               // written by writeNoException.
               _result = _reply.readTypedObject(Messenger.CREATOR);
            } finally {
               _reply.recycle();
               _data.recycle();
            }
            return _result;
         }

         @Override
         public List<ChannelId> discoverByType(String typeToken) throws RemoteException {
            Parcel _data = Parcel.obtain(this.asBinder());
            Parcel _reply = Parcel.obtain();

            List<ChannelId> _result;
            try {
               _data.writeInterfaceToken("com.meta.spatial.channels.IChannelBroker");
               _data.writeString(typeToken);
               this.mRemote.transact(4, _data, _reply, 0);
               _reply.readException();
               // Builds a new list from the reply each call; it is null when the service returned
               // a null list.
               _result = _reply.createTypedArrayList(ChannelId.CREATOR);
            } finally {
               _reply.recycle();
               _data.recycle();
            }
            return _result;
         }

         @Override
         public List<ChannelId> discoverByCapability(String capability) throws RemoteException {
            Parcel _data = Parcel.obtain(this.asBinder());
            Parcel _reply = Parcel.obtain();

            List<ChannelId> _result;
            try {
               _data.writeInterfaceToken("com.meta.spatial.channels.IChannelBroker");
               _data.writeString(capability);
               this.mRemote.transact(5, _data, _reply, 0);
               _reply.readException();
               _result = _reply.createTypedArrayList(ChannelId.CREATOR);
            } finally {
               _reply.recycle();
               _data.recycle();
            }
            return _result;
         }

         @Override
         public void advertiseCapability(ChannelId ownerId, String capability) throws RemoteException {
            Parcel _data = Parcel.obtain(this.asBinder());
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.meta.spatial.channels.IChannelBroker");
               _data.writeTypedObject(ownerId, 0);
               _data.writeString(capability);
               this.mRemote.transact(6, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }
         }

         @Override
         public void removeCapability(ChannelId ownerId, String capability) throws RemoteException {
            Parcel _data = Parcel.obtain(this.asBinder());
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.meta.spatial.channels.IChannelBroker");
               _data.writeTypedObject(ownerId, 0);
               _data.writeString(capability);
               this.mRemote.transact(7, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }
         }
      }
   }

   /**
    * Placeholder implementation in which every method does nothing; queries return null and
    * asBinder returns null, so it cannot be passed across processes.
    */
   class Default implements IChannelBroker {
      @Override
      public void registerChannel(ChannelId channelId, Messenger messenger, String typeToken) throws RemoteException {
      }

      @Override
      public void unregisterChannel(ChannelId channelId) throws RemoteException {
      }

      @Override
      public Messenger lookupChannel(ChannelId channelId) throws RemoteException {
         // Callers of any implementation should handle a null result as well as an empty one,
         // since this class and the Parcel round trip can both give null.
         return null;
      }

      @Override
      public List<ChannelId> discoverByType(String typeToken) throws RemoteException {
         return null;
      }

      @Override
      public List<ChannelId> discoverByCapability(String capability) throws RemoteException {
         return null;
      }

      @Override
      public void advertiseCapability(ChannelId ownerId, String capability) throws RemoteException {
      }

      @Override
      public void removeCapability(ChannelId ownerId, String capability) throws RemoteException {
      }

      @Override
      public IBinder asBinder() {
         return null;
      }
   }
}
