/*
 * The UDP frame codec of DeepSDK, shared by libdeepsdk and the MCU stand-in.
 *
 * One datagram carries one or more frames, back to back. A frame is:
 *
 *   offset  size  field
 *   0       1     start byte 0xAA
 *   1       2     frame length, little endian, from the start byte to the checksum inclusive
 *   3       1     senderType
 *   4       1     senderSeq
 *   5       1     receiverType
 *   6       1     receiverSeq
 *   7       1     cmdSet
 *   8       1     cmdId
 *   9       2     seq, little endian
 *   11      1     encryptionType
 *   12      1     cmdType
 *   13      1     isResponse (0 or 1)
 *   14      n     data
 *   14 + n  1     checksum: the low byte of the sum of all bytes before it
 *
 * Decoding drops a frame whose start byte, length or checksum is wrong and looks for the next
 * start byte after it.
 */
#ifndef DEEPSDK_CODEC_H
#define DEEPSDK_CODEC_H

#include <stdint.h>
#include <string.h>

#define FRAME_START 0xAA
#define FRAME_HEADER 14
#define FRAME_MAX 2048

struct frame {
    uint8_t senderType, senderSeq, receiverType, receiverSeq, cmdSet, cmdId;
    uint16_t seq;
    uint8_t encryptionType, cmdType, isResponse;
    const uint8_t *data;
    int dataLen;
};

static uint8_t frame_checksum(const uint8_t *buf, int len) {
    unsigned sum = 0;
    for (int i = 0; i < len; i++) sum += buf[i];
    return (uint8_t) sum;
}

/* Writes the frame into out; returns its length, or -1 when it does not fit in cap. */
static int frame_encode(const struct frame *f, uint8_t *out, int cap) {
    int len = FRAME_HEADER + f->dataLen + 1;
    if (f->dataLen < 0 || len > cap || len > 0xFFFF) return -1;
    out[0] = FRAME_START;
    out[1] = (uint8_t) len;
    out[2] = (uint8_t) (len >> 8);
    out[3] = f->senderType;
    out[4] = f->senderSeq;
    out[5] = f->receiverType;
    out[6] = f->receiverSeq;
    out[7] = f->cmdSet;
    out[8] = f->cmdId;
    out[9] = (uint8_t) f->seq;
    out[10] = (uint8_t) (f->seq >> 8);
    out[11] = f->encryptionType;
    out[12] = f->cmdType;
    out[13] = f->isResponse ? 1 : 0;
    if (f->dataLen > 0) memcpy(out + FRAME_HEADER, f->data, f->dataLen);
    out[len - 1] = frame_checksum(out, len - 1);
    return len;
}

/* Reads the frame at buf; returns its length when it is whole and valid, else 0. */
static int frame_decode(const uint8_t *buf, int avail, struct frame *f) {
    if (avail < FRAME_HEADER + 1 || buf[0] != FRAME_START) return 0;
    int len = buf[1] | (buf[2] << 8);
    if (len < FRAME_HEADER + 1 || len > avail) return 0;
    if (frame_checksum(buf, len - 1) != buf[len - 1]) return 0;
    f->senderType = buf[3];
    f->senderSeq = buf[4];
    f->receiverType = buf[5];
    f->receiverSeq = buf[6];
    f->cmdSet = buf[7];
    f->cmdId = buf[8];
    f->seq = (uint16_t) (buf[9] | (buf[10] << 8));
    f->encryptionType = buf[11];
    f->cmdType = buf[12];
    f->isResponse = buf[13] != 0;
    f->data = buf + FRAME_HEADER;
    f->dataLen = len - FRAME_HEADER - 1;
    return len;
}

#endif
