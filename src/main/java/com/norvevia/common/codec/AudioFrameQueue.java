package com.norvevia.common.codec;

import android.util.SparseArray;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Fixed-capacity queue of audio frames. Each frame's fields are boxed into a SparseArray keyed 0
 * to 4, and the frame is handed to onTake when it is dequeued.
 */
abstract class AudioFrameQueue {

    private ArrayBlockingQueue<SparseArray<Object>> mQueue;

    /***
     * 建立指定大小的音频伫列缓冲区
     * 
     * @param max 最大音频帧数量
     */
    public AudioFrameQueue(int max) {
        mQueue = new ArrayBlockingQueue<SparseArray<Object>>(max);
    }

    public void size() {
        mQueue.size();
    }

    public void clear() {
        mQueue.clear();
    }

    /***
     * 拿取最前面的音频帧资料内容，如果音频帧暂存为空，则持续阻塞直到新的音频帧进入
     * 
     * @return 回传是否成功拿取最前面的音频帧
     * @throws InterruptedException 阻塞过程中被中断抛出中断异常
     */
    public boolean take() throws InterruptedException {
        // 拿取最前面的元素内容: SparseArray<Object>
        SparseArray<Object> array = mQueue.take();
        // The keys and types here must match the put calls in add; a mismatch throws
        // ClassCastException.
        return onTake((byte[]) (array.get(0)), (Integer) array.get(1),
                (Integer) array.get(2), (Integer) array.get(3), (Integer) array.get(4));
    }

    /***
     * 将音频帧队列到暂存列队的尾端
     * 
     * @param encodedData 音频帧资料
     * @param channel 频道编号
     * @param version 解码版本编号
     * @param sampleRate 音频帧取样率
     * @param dataType 音频帧格式
     * @return 回传是否成功加入到音频暂存中
     */
    public boolean add(byte[] encodedData, int channel, int version, int sampleRate, int dataType) {
        // 处理编码资料
        SparseArray<Object> array = new SparseArray<Object>();
        array.put(0, encodedData);
        array.put(1, channel);
        array.put(2, version);
        array.put(3, sampleRate);
        array.put(4, dataType);
        // ArrayBlockingQueue.add does not block. When the queue is full it throws
        // IllegalStateException instead of returning false.
        return mQueue.add(array);
    }

    /***
     * 拿取音频帧资料并进行自定义处理<br/>
     * 自定义逻辑于呼叫 take() 的线程进行，避免使用过多耗时操作
     * 
     * @param encodedData 音频帧资料
     * @param channel 频道编号
     * @param version 解码版本编号
     * @param sampleRate 音频帧取样率
     * @param dataType 音频帧格式
     * @return 回传是否成功拿取最前面的音频帧
     */
    protected abstract boolean onTake(byte[] encodedData, int channel, int version, int sampleRate, int dataType);
}
