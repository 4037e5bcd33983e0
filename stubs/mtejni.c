/*
 * Engine stand-in (stubs/, not part of the library). The engine's native library can't be had
 * here, so gcc builds this file into libmtejni.so in its place. Each native of
 * com.torterex.client.API that Client calls only forwards to the static method of the same name
 * and descriptor on com.torterex.client.Engine (stubs/java), found through API's class loader; an
 * exception that the Java method throws stays pending and reaches the caller.
 */
#include <jni.h>

static jmethodID method(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, "com/torterex/client/Engine");
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

#define API(type) "Lcom/torterex/client/API$" type ";"
#define STRIP(...) __VA_ARGS__
#define FORWARD(type, call, name, sig, params, ...) \
    JNIEXPORT type JNICALL Java_com_torterex_client_API_##name(JNIEnv *env, jclass api, STRIP params) { \
        jclass cls; jmethodID m = method(env, &cls, #name, sig); \
        return m ? (*env)->call(env, cls, m, __VA_ARGS__) : 0; \
    }
#define FORWARD_VOID(name, sig, params, ...) \
    JNIEXPORT void JNICALL Java_com_torterex_client_API_##name(JNIEnv *env, jclass api, STRIP params) { \
        jclass cls; jmethodID m = method(env, &cls, #name, sig); \
        if (m) (*env)->CallStaticVoidMethod(env, cls, m, __VA_ARGS__); \
    }

FORWARD(jobject, CallStaticObjectMethod, MTEConnect, "(Ljava/lang/String;)" API("MTEConnectResult"), (jstring p), p)
FORWARD(jobject, CallStaticObjectMethod, MTEConnectEx, "(Ljava/lang/String;)" API("MTEExecTransExResult"), (jstring p), p)
FORWARD_VOID(MTEDisconnect, "(I)V", (jint h), h)
FORWARD(jobject, CallStaticObjectMethod, MTEStructure, "(II)" API("MTEStructureResult"), (jint h, jint v), h, v)
FORWARD(jobject, CallStaticObjectMethod, MTEOpenTable, "(ILjava/lang/String;[BZ)" API("MTEOpenTableResult"),
        (jint h, jstring n, jbyteArray r, jboolean s), h, n, r, s)
FORWARD_VOID(MTEAddTable, "(III)V", (jint h, jint t, jint r), h, t, r)
FORWARD(jobject, CallStaticObjectMethod, MTERefresh, "(I)Ljava/lang/Object;", (jint h), h)
FORWARD_VOID(MTECloseTable, "(II)V", (jint h, jint t), h, t)
FORWARD(jobject, CallStaticObjectMethod, MTEOpenTableFromSnapshot, "(ILjava/lang/String;[B[B)" API("MTEOpenTableResult"),
        (jint h, jstring n, jbyteArray r, jbyteArray s), h, n, r, s)
FORWARD(jobject, CallStaticObjectMethod, MTEGetSnapshot, "(I)[B", (jint h), h)
FORWARD_VOID(MTESetSnapshot, "(I[B)V", (jint h, jbyteArray s), h, s)
FORWARD(jobject, CallStaticObjectMethod, MTEGetSnapshotInfo, "(I[B)Ljava/util/List;", (jint h, jbyteArray s), h, s)
FORWARD(jobject, CallStaticObjectMethod, MTEGetServInfo, "(I)" API("ServerInfo"), (jint h), h)
FORWARD(jobject, CallStaticObjectMethod, MTESelectBoards, "(ILjava/lang/String;)Ljava/lang/String;", (jint h, jstring b), h, b)
FORWARD(jint, CallStaticIntMethod, MTEConnectionStatus, "(I)I", (jint h), h)
FORWARD(jobject, CallStaticObjectMethod, MTEExecTrans, "(ILjava/lang/String;[B)" API("MTEExecTransResult"),
        (jint h, jstring t, jbyteArray r), h, t, r)
FORWARD(jobject, CallStaticObjectMethod, MTEExecTransEx, "(ILjava/lang/String;[B)" API("MTEExecTransExResult"),
        (jint h, jstring t, jbyteArray r), h, t, r)
