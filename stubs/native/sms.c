/*
 * Stand-in for the app's native library "sms", whose card commands are not part of this
 * source: a command frame here carries only its command number, in byte 0, and zeros after it,
 * long enough for what handleIntent writes into it (bytes 2 to 9).
 */
#include <jni.h>

#define FRAME_LENGTH 10

JNIEXPORT jbyteArray JNICALL Java_com_zalsavik_nfc_transport_Sms_sms1(JNIEnv *env, jclass cls,
		jint cmdId) {
	jbyteArray frame = (*env)->NewByteArray(env, FRAME_LENGTH);
	jbyte id = (jbyte) cmdId;
	if (frame != NULL) {
		(*env)->SetByteArrayRegion(env, frame, 0, 1, &id);
	}
	return frame;
}

/* The balance: the 4-byte big-endian value that starts the card's answer. */
JNIEXPORT jint JNICALL Java_com_zalsavik_nfc_transport_Sms_sms2(JNIEnv *env, jclass cls,
		jbyteArray answer) {
	jbyte b[4];
	/* A shorter answer leaves an ArrayIndexOutOfBoundsException pending for the caller. */
	(*env)->GetByteArrayRegion(env, answer, 0, 4, b);
	if ((*env)->ExceptionCheck(env)) {
		return 0;
	}
	return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
}
