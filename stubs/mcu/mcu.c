/*
 * Stand-in for the robot's microcontroller (a device, not rebuilt here): a UDP responder on
 * 127.0.0.1:19500 (or the port given as the first argument) built from DeepSDK's frame codec.
 *
 * Every request that asks for a reply (cmd type 2) is answered to the sender's address with a
 * response frame (response flag set, cmd type 0, sender and receiver swapped):
 *   - focus length get (set 1, id 36): ret 0, mode 0, the two bytes last set by the focus set;
 *   - camera parameter get (set 0, id 6): ret 0, then nine two-byte slots, slot 0 the focus;
 *   - any other request, a set: ret 0.
 * A focus set (set 1, id 35), with or without reply, keeps its two value bytes. Each frame
 * received is printed as one line: "frame <cmdSet> <cmdId> <cmdType> <focus>".
 */
#include <arpa/inet.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/socket.h>
#include <unistd.h>

#include "codec.h"

int main(int argc, char **argv) {
    int port = argc > 1 ? atoi(argv[1]) : 19500;
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    struct sockaddr_in addr = {0};
    addr.sin_family = AF_INET;
    addr.sin_port = htons(port);
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (fd < 0 || bind(fd, (struct sockaddr *) &addr, sizeof(addr)) != 0) {
        perror("mcu: bind");
        return 1;
    }
    printf("mcu listening on 127.0.0.1:%d\n", port);
    fflush(stdout);
    uint8_t focus[2] = {0, 0};
    uint8_t in[FRAME_MAX], out[FRAME_MAX];
    for (;;) {
        struct sockaddr_in from;
        socklen_t fromLen = sizeof(from);
        int len = (int) recvfrom(fd, in, sizeof(in), 0, (struct sockaddr *) &from, &fromLen);
        if (len < 0) continue;
        for (int pos = 0; pos < len;) {
            struct frame f;
            int n = frame_decode(in + pos, len - pos, &f);
            if (n == 0) {
                pos++;
                continue;
            }
            pos += n;
            if (f.cmdSet == 1 && f.cmdId == 35 && f.dataLen >= 3) {
                focus[0] = f.data[1];
                focus[1] = f.data[2];
            }
            printf("frame %d %d %d %d\n", f.cmdSet, (int8_t) f.cmdId, f.cmdType, focus[0] | (focus[1] << 8));
            fflush(stdout);
            if (f.cmdType != 2) continue;
            uint8_t data[19] = {0};
            struct frame r = f;
            r.senderType = f.receiverType;
            r.senderSeq = f.receiverSeq;
            r.receiverType = f.senderType;
            r.receiverSeq = f.senderSeq;
            r.encryptionType = 0;
            r.cmdType = 0;
            r.isResponse = 1;
            r.data = data;
            r.dataLen = 1;
            if (f.cmdSet == 1 && f.cmdId == 36) {
                data[2] = focus[0];
                data[3] = focus[1];
                r.dataLen = 4;
            } else if (f.cmdSet == 0 && f.cmdId == 6) {
                data[1] = focus[0];
                data[2] = focus[1];
                r.dataLen = 19;
            }
            int outLen = frame_encode(&r, out, sizeof(out));
            sendto(fd, out, outLen, 0, (struct sockaddr *) &from, fromLen);
        }
    }
}
