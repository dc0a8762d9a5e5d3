/*
 * Holds a set of positive category ids as a bitmap split into 64-bit words, where id n lives in
 * word (n-1)/64. A set is built from a raw array, from a separated id list or from one id. The
 * last two turn any id of zero or below into the full set from CategoryMasks. Every query
 * (containsAll, contains, intersect, toList, toString) reads the same words array, which is held
 * and returned as is rather than copied.
 */
package com.rennetra.lddsidc.bitset;

import com.rennetra.lddsidc.utils.CategoryMasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 类说明：基于 64-bit 分段位图实现的证券分类集合，分类ID从1开始。
 *
 * 行为约定：
 *    - categoryId<=0 视为“全集（allSet）”；
 *    - 超界抛 IllegalArgumentException；
 *    - toString 按升序输出；
 *    - intersect 返回 words=min(len) 的新对象；
 *    - containsAll 等式为 ((word & others[i]) == others[i])。
 *
 */
public class CategorySet {

    /** 按 64-bit 分段的位图数组 */
    private final long[] words;

    /** 总位数：words.length * 64 */
    private final int bitLength;

    /**
     * 由原始 words 构造（对象引用持有）。
     * @param words 位图数组
     */
    public CategorySet(long[] words) {
        // The array is kept as given, so later writes to it by the caller change this set; a null
        // array fails on the next line.
        this.words = words;
        // Counts every bit in the array, so a set built from id 130 (three words) has bitLength
        // 192, not the CategoryMasks limit.
        this.bitLength = words.length * 64;
    }

    /**
     * 从分隔文本解析（如 "1,2,31,295"）。
     * @param text 分隔的ID文本
     * @param separator 分隔符（正则，一般是","）
     */
    public CategorySet(String text, String separator) {
        // Any parse failure reaches the caller as IllegalArgumentException thrown from parseWords.
        this(parseWords(text, separator));
    }

    /**
     * 从单个 categoryId 构造。categoryId<=0 时为全集，超界抛 IllegalArgumentException。
     * @param categoryId 单个分类ID，<=0表示全集
     */
    public CategorySet(int categoryId) {
        this(wordsOf(categoryId));
    }

    @Override
    public int hashCode() {
        // Combines the array contents and bitLength the same way equals compares them, so equal
        // sets hash equally.
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(words);
        result = prime * result + bitLength;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        CategorySet other = (CategorySet) obj;
        // Arrays of different lengths are unequal even with the same ids: a one-word array and a
        // two-word array with the same first word and a zero second word differ.
        if (bitLength != other.bitLength || !Arrays.equals(words, other.words)) return false;
        return true;
    }

    /*------------------- 构造辅助 -------------------*/

    /**
     * 由单个 categoryId 构造 words。注意：
     * - categoryId<=0 返回 allSet；
     * - 其他范围内按 64-bit 分段只置一个位；
     * - 超出抛 IllegalArgumentException。
     */
    private static long[] wordsOf(int categoryId) {
        if (categoryId <= 0) {
            return CategoryMasks.allSet().getWords();
        }
        // The limit is CategoryMasks.wordCount * 64, and an id equal to it is still accepted.
        if (categoryId > CategoryMasks.wordCount * 64) {
            throw new IllegalArgumentException(
                    "category:" + categoryId + ",limit:" + CategoryMasks.wordCount * 64);
        }
        // Trace: id 64 gives wIdx 0, and 64 % 64 = 0 becomes bitPos 64; id 65 gives wIdx 1 and
        // bitPos 1. The array is only as long as wIdx needs, so id 130 gives three words with only
        // the last non-zero.
        int wIdx = (categoryId - 1) / 64;
        long[] out = new long[wIdx + 1];
        int bitPos = categoryId % 64;
        if (bitPos==0) bitPos=64;
        out[wIdx] = CategoryMasks.bitFor(bitPos);
        return out;
    }

    /**
     * 从分隔文本解析为 words：
     * 步骤：split -> 分箱 -> 聚合 -> 组装。
     *
     * 遇到 categoryId<=0 直接返回 allSet；
     */
    private static long[] parseWords(String text, String separator) {
        try {
            // The separator is a regex; empty text yields one empty token, which fails parseInt
            // and ends as IllegalArgumentException.
            String[] strArr = text.split(separator);

            // bucketIndex -> bitPositions
            Map<Integer, List<Integer>> buckets = new HashMap<>();
            int maxIdx = 0;

            for (int i = 0; i < strArr.length; i++) {
                int categoryId = Integer.parseInt(strArr[i].trim());
                // One non-positive id anywhere makes the whole result the full set, regardless of
                // the ids read before or after it.
                if (categoryId <= 0) {
                    return CategoryMasks.allSet().getWords(); // 立即返回全集
                }
                if (categoryId > CategoryMasks.wordCount * 64) {
                    // The message carries the whole input text, not the single out-of-range id.
                    throw new IllegalArgumentException(
                            "category:" + text + ",limit:" + CategoryMasks.wordCount * 64);
                }
                // Ids are grouped by word index with an in-word position of 1..64 computed as in
                // wordsOf; a repeated id adds the same position to its bucket again.
                int wIdx = (categoryId - 1) / 64;
                if (maxIdx < wIdx) maxIdx = wIdx;
                List<Integer> list = buckets.get(wIdx);
                if (list == null) buckets.put(wIdx, list = new ArrayList<Integer>());
                int bitPos = categoryId % 64;
                if (bitPos==0) bitPos=64;
                list.add(bitPos);
            }

            // The length follows the largest id and words with no ids stay zero, so "1,200" gives
            // four words with words 1 and 2 zero.
            long[] out = new long[maxIdx + 1];
            // 按桶组装
            for (Map.Entry<Integer, List<Integer>> e : buckets.entrySet()) {
                out[e.getKey()] = CategoryMasks.fromIds((Collection) e.getValue());
            }
            return out;
        } catch (Exception t) {
            throw new IllegalArgumentException(t);
        }
    }

    /*------------------- 核心操作 -------------------*/

    /**
     * 是否包含 other 的所有位（按段判定）。
     * 等式为：(this.words[i] & other.words[i]) == other.words[i]。
     * @param other 另一个CategorySet
     */
    public boolean containsAll(CategorySet other) {
        long[] ow = other.getWords();
        // A longer other is rejected outright even if its extra words are zero; extra words on
        // this side are not checked.
        if (this.words.length < ow.length) return false;
        for (int i = 0; i < ow.length; i++) {
            if ((this.words[i] & ow[i]) != ow[i]) return false;
        }
        return true;
    }

    /**
     * 单个 ID 是否包含（含范围过滤与越界过滤）。
     * categoryId<=0 也返回 false。
     */
    public boolean contains(int categoryId) {
        // Ids past bitLength lie outside the array and are reported absent rather than indexing
        // out of bounds.
        if (categoryId <= 0 || categoryId > bitLength) return false;
        int wIdx = (categoryId - 1) / 64;
        if (wIdx >= words.length) return false;
        // Example: id 70 gives wIdx 1 and a shift of 69 % 64 = 5, so bit 5 of word 1.
        long mask = 1L << ((categoryId - 1) % 64);
        return (words[wIdx] & mask) == mask;
    }

    /**
     * 转为升序 ID 列表（1..bitLength 逐位检测）。
     */
    public ArrayList toList() {
        // Scanning word by word from the low bit upward yields ascending ids; bit j of word i is
        // id 64*i + j + 1.
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < words.length; i++) {
            long bit = 1L;
            long w = words[i];
            for (int j = 0; j < 64; j++, bit <<= 1) {
                if ((w & bit) == bit) {
                    list.add(j + 1 + 64 * i); // ID 从 1 开始
                }
            }
        }
        return list;
    }

    /**
     * 按最短分段交集，返回新 CategorySet（长度=min(this,other)）。
     */
    public CategorySet intersect(CategorySet other) {
        long[] ow = other.getWords();
        // Bits in the longer array's extra words have no partner, so they cannot be in the
        // intersection and are dropped; the result uses a fresh array.
        int n = Math.min(this.words.length, ow.length);
        long[] inter = new long[n];
        for (int i = 0; i < n; i++) inter[i] = this.words[i] & ow[i];
        return new CategorySet(inter);
    }

    /**
     * 升序字符串化，逗号分隔。
     */
    @Override
    public String toString() {
        // Same walk as toList; a comma goes before every id but the first, and an empty set gives
        // an empty string.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < words.length; i++) {
            long bit = 1L;
            long v = words[i];
            for (int j = 0; j < 64; j++, bit <<= 1) {
                if ((v & bit) == bit) {
                    if (sb.length() != 0) sb.append(",");
                    sb.append(j + 1 + 64 * i);
                }
            }
        }
        return sb.toString();
    }

    /** 是否为空集合 */
    public boolean isEmpty() {
        // All-zero words of any length count as empty, as does a zero-length array.
        for (long w : words) if (w != 0L) return false;
        return true;
    }

    /**
     * 是否已填满：等价于包含全集。
     */
    public boolean isFull() {
        // This is true only if this array is at least as long as the full set's and covers all its
        // bits, per containsAll.
        return containsAll(CategoryMasks.allSet());
    }

    /**
     * 返回内部 words 数组（未拷贝）。
     */
    public long[] getWords() {
        // Returns the live array; writing to it changes this set and its hashCode.
        return this.words;
    }
}
