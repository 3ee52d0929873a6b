package com.oblenix.net.okgo.model;

/**
 * 上传下载进度，这个客户端不上报进度，只用于 Callback 的方法签名
 */
public class Progress {
}
