/*
 * Dispatches incoming calls in the RMI skeleton protocol to a Server. dispatch first settles which
 * operation is meant, then reads that operation's arguments from the call's input stream, releases
 * the stream, calls the matching Server method, and writes its return value to the result stream.
 * Operation numbers 0, 1 and 2 match the order of the operations array, which callers can obtain
 * through getOperations.
 */
package mit.rmi;

import java.io.ObjectInput;

public final class Server_Skel implements java.rmi.server.Skeleton {
    private static final java.rmi.server.Operation[] operations = { new java.rmi.server.Operation("java.lang.Boolean authenticate(byte[])"), new java.rmi.server.Operation("java.lang.Object invoke(java.io.Serializable, java.lang.String, java.lang.Class[], java.lang.Object[])"), new java.rmi.server.Operation("java.lang.String test()") };

    public void dispatch( java.rmi.Remote obj, java.rmi.server.RemoteCall call, int op, long hash )
        throws java.io.IOException, java.lang.Exception
    {
        // A negative op means the caller names the method by its per-method hash, which is mapped
        // onto an operation number; a non-negative op is used directly after the interface hash is
        // checked.
        if (op < 0) {
            if (hash == -1213188014134750087L)
                op = 0;
            else if (hash == 4572792799840371301L)
                op = 1;
            else if (hash == 8458333016746673636L)
                op = 2;
            else
                throw new java.rmi.UnmarshalException("invalid method hash");
        } else {
            if (hash != interfaceHash)
                throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");

        }

        // A ClassCastException results if the target is not a Server.
        Server server = (Server) obj;
        switch (op) {
        case 0: // authenticate(byte[])
            {
                // unmarshal arguments
                byte[] ticket;
                try {
                    java.io.ObjectInput in = call.getInputStream();
                    ticket = (byte[]) in.readObject();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                } catch (java.lang.ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    // Releasing in finally frees the input stream even when unmarshalling fails;
                    // it must be released before the result stream is requested.
                    call.releaseInputStream();
                }

                // make the call
                java.lang.Boolean $result = server.authenticate(ticket);

                // marshal result
                try {
                    // Passing true marks a normal return; the returned value, including a
                    // Throwable from Server.invoke, is written as ordinary data.
                    java.io.ObjectOutput out = call.getResultStream(true);
                    out.writeObject($result);
                } catch(java.io.IOException e) {
                        throw new java.rmi.MarshalException("error marshalling return", e);
                }
            }
            break;

        case 1: // invoke(java.io.Serializable, java.lang.String, java.lang.Class[], java.lang.Object[])
            {
                // unmarshal arguments
                java.io.Serializable object;
                java.lang.String methName;
                java.lang.Class[] argTypes;
                java.lang.Object[] args;
                try {
                    ObjectInput inputStream = call.getInputStream();
                    // Arguments are read in the order the stub writes them: target, method name,
                    // parameter types, argument values.
                    object = (java.io.Serializable) inputStream.readObject();
                    methName = (java.lang.String) inputStream.readObject();
                    argTypes = (java.lang.Class[]) inputStream.readObject();
                    args = (java.lang.Object[]) inputStream.readObject();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                } catch (java.lang.ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    call.releaseInputStream();
                }

                // make the call
                java.lang.Object $result = server.invoke(object, methName, argTypes, args);

                // marshal result
                try {
                    java.io.ObjectOutput out = call.getResultStream(true);
                    out.writeObject($result);
                } catch(java.io.IOException e) {
                        throw new java.rmi.MarshalException("error marshalling return", e);
                }
            }
            break;
        case 2: // test()
            {
                // no arguments to unmarshal
                call.releaseInputStream();

                java.lang.String $result = server.test();
                try {
                    java.io.ObjectOutput out = call.getResultStream(true);
                    out.writeObject($result);
                } catch(java.io.IOException e) {
                        throw new java.rmi.MarshalException("error marshalling return", e);
                }
            }
            break;

        default:
            // Reached only when a non-negative op does not match any of the three cases.
            throw new java.rmi.UnmarshalException("invalid method number");
        }
    }

    public java.rmi.server.Operation[] getOperations() {
        // A clone is returned so callers cannot replace entries in the shared static array.
        return operations.clone();
    }

/**
 * Checked only on the operation-number path, where the caller supplies no per-method hash.
 */
private static final long interfaceHash = -2405075319358712305L;
}
