/*
 * Keeps compressed strings in one growing off-heap Netty buffer and hands back each string's
 * offset and length so it can be read back later. put compresses and then appends under the lock,
 * and get copies the bytes out under the same lock and decompresses outside it. release frees the
 * buffer and must come after the last get. Once one string fails to fit, hasOverflow stays set and
 * every later put returns null.
 */
package kd.hr.hies.common.cache;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.concurrent.locks.ReentrantLock;

import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.dto.Pair;
import kd.hr.hies.common.util.TextCompressUtil;

/**
 *  使用netty动态扩容机制进行实现，压缩后的字符串存放在堆外DirectBuffer中
 */
public class NettyOutJVMHeapManager {

    /**
     * Put and get share one lock, since a put may grow the buffer and free the memory a read copies from.
     */
    private ReentrantLock putLock = new ReentrantLock();
    private ReentrantLock getLock = putLock;
    //初次初始化的大小
    private int minSize = 10 * 1024 * 1024;

    /**
     * Starts at 10 MB and may grow up to the configured size taken as megabytes; for example, a
     * setting of 512 allows 536870912 bytes.
     */
    private ByteBuf bufferDirect = Unpooled.directBuffer(minSize, MCConfigConstant.getOutJVMHeapSize() * 1024 * 1024);

    private volatile boolean hasOverflow = false;

    public NettyOutJVMHeapManager() {

    }

    /**
     * readableBytes equals the write position only because this class reads with absolute indexes
     * and never moves the reader index.
     */
    public int getPutPos() {
        return bufferDirect.readableBytes();
    }

    //返回String位置
    public Pair<Integer, Integer> put(String data) {
        if (hasOverflow) return null;
        byte[] strBytes = TextCompressUtil.compress(data);
        try {
            putLock.lock();
            if (strBytes.length > bufferDirect.maxWritableBytes()) {
                hasOverflow = true;
                return null;
            }
            Pair<Integer, Integer> integerIntegerPair = new Pair<>(bufferDirect.writerIndex(), strBytes.length);
            bufferDirect.writeBytes(strBytes);
            return integerIntegerPair;
        } finally {
            putLock.unlock();
        }
    }

    public String get(Pair<Integer, Integer> pos) {
        byte[] strBytes = new byte[pos.getSecond()];
        try {
            getLock.lock();
            bufferDirect.getBytes(pos.getFirst(), strBytes);
        } finally {
            getLock.unlock();
        }
        return TextCompressUtil.decompress(strBytes);

    }


    public void release() {
        bufferDirect.release();
    }

}
