// JNI library "Scanner" for com.scanlibrary.ScanActivity: page corners, perspective crop, magic colour (OpenCV C++).
#include <jni.h>
#include <algorithm>
#include <cmath>
#include <vector>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

// Bitmap (ARGB ints from getPixels) to a BGRA Mat: the int's bytes in memory are B, G, R, A.
static cv::Mat toMat(JNIEnv *env, jobject bitmap) {
    jclass cls = env->GetObjectClass(bitmap);
    int w = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getWidth", "()I"));
    int h = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getHeight", "()I"));
    cv::Mat mat(h, w, CV_8UC4);
    jintArray pixels = env->NewIntArray(w * h);
    env->CallVoidMethod(bitmap, env->GetMethodID(cls, "getPixels", "([IIIIIII)V"), pixels, 0, w, 0, 0, w, h);
    env->GetIntArrayRegion(pixels, 0, w * h, reinterpret_cast<jint *>(mat.data));
    env->DeleteLocalRef(pixels);
    return mat;
}

// BGRA Mat to a new ARGB_8888 Bitmap through Bitmap.createBitmap(int[], int, int, Config).
static jobject toBitmap(JNIEnv *env, const cv::Mat &bgra) {
    cv::Mat mat = bgra.isContinuous() ? bgra : bgra.clone();
    int n = mat.cols * mat.rows;
    jintArray pixels = env->NewIntArray(n);
    env->SetIntArrayRegion(pixels, 0, n, reinterpret_cast<const jint *>(mat.data));
    jclass configCls = env->FindClass("android/graphics/Bitmap$Config");
    jobject argb = env->GetStaticObjectField(configCls,
            env->GetStaticFieldID(configCls, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jclass cls = env->FindClass("android/graphics/Bitmap");
    jmethodID create = env->GetStaticMethodID(cls, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    return env->CallStaticObjectMethod(cls, create, pixels, mat.cols, mat.rows, argb);
}

// Four corners of the largest convex quadrilateral, as x1..x4 then y1..y4; the bitmap's corners if none.
extern "C" JNIEXPORT jfloatArray JNICALL
Java_com_scanlibrary_ScanActivity_getPoints(JNIEnv *env, jclass, jobject bitmap) {
    cv::Mat src = toMat(env, bitmap), gray, edges;
    cv::cvtColor(src, gray, cv::COLOR_BGRA2GRAY);
    cv::GaussianBlur(gray, gray, cv::Size(5, 5), 0);
    cv::Canny(gray, edges, 50, 150);
    cv::dilate(edges, edges, cv::Mat());
    std::vector<std::vector<cv::Point>> contours;
    cv::findContours(edges, contours, cv::RETR_LIST, cv::CHAIN_APPROX_SIMPLE);
    std::vector<cv::Point> best;
    double bestArea = src.cols * src.rows / 20.0;
    for (const auto &contour : contours) {
        std::vector<cv::Point> quad;
        cv::approxPolyDP(contour, quad, 0.02 * cv::arcLength(contour, true), true);
        double area = std::fabs(cv::contourArea(quad));
        if (quad.size() == 4 && cv::isContourConvex(quad) && area > bestArea) {
            bestArea = area;
            best = quad;
        }
    }
    float w = src.cols, h = src.rows;
    std::vector<cv::Point2f> corners = {{0, 0}, {w, 0}, {0, h}, {w, h}};
    if (!best.empty()) {
        // top-left has the least x+y, bottom-right the most; top-right the most x-y, bottom-left the least
        auto sum = [](cv::Point p) { return p.x + p.y; };
        auto diff = [](cv::Point p) { return p.x - p.y; };
        corners[0] = *std::min_element(best.begin(), best.end(), [&](cv::Point a, cv::Point b) { return sum(a) < sum(b); });
        corners[1] = *std::max_element(best.begin(), best.end(), [&](cv::Point a, cv::Point b) { return diff(a) < diff(b); });
        corners[2] = *std::min_element(best.begin(), best.end(), [&](cv::Point a, cv::Point b) { return diff(a) < diff(b); });
        corners[3] = *std::max_element(best.begin(), best.end(), [&](cv::Point a, cv::Point b) { return sum(a) < sum(b); });
    }
    float out[8];
    for (int i = 0; i < 4; i++) {
        out[i] = corners[i].x;
        out[i + 4] = corners[i].y;
    }
    jfloatArray result = env->NewFloatArray(8);
    env->SetFloatArrayRegion(result, 0, 8, out);
    return result;
}

// Warps the quadrilateral (top-left, top-right, bottom-left, bottom-right) to an upright rectangle.
extern "C" JNIEXPORT jobject JNICALL
Java_com_scanlibrary_ScanActivity_getScannedBitmap(JNIEnv *env, jclass, jobject bitmap,
        jfloat x1, jfloat y1, jfloat x2, jfloat y2, jfloat x3, jfloat y3, jfloat x4, jfloat y4) {
    cv::Mat src = toMat(env, bitmap), dst;
    cv::Point2f tl(x1, y1), tr(x2, y2), bl(x3, y3), br(x4, y4);
    int w = (int) std::max(cv::norm(tr - tl), cv::norm(br - bl));
    int h = (int) std::max(cv::norm(bl - tl), cv::norm(br - tr));
    w = std::max(w, 1);
    h = std::max(h, 1);
    cv::Point2f from[] = {tl, tr, bl, br};
    cv::Point2f to[] = {{0, 0}, {(float) w, 0}, {0, (float) h}, {(float) w, (float) h}};
    cv::warpPerspective(src, dst, cv::getPerspectiveTransform(from, to), cv::Size(w, h));
    return toBitmap(env, dst);
}

// Raises contrast and lowers the dark levels: each colour channel becomes 1.9 * value - 80.
extern "C" JNIEXPORT jobject JNICALL
Java_com_scanlibrary_ScanActivity_getMagicColorBitmap(JNIEnv *env, jclass, jobject bitmap) {
    cv::Mat src = toMat(env, bitmap), bgr, alpha, dst;
    cv::extractChannel(src, alpha, 3);
    cv::cvtColor(src, bgr, cv::COLOR_BGRA2BGR);
    bgr.convertTo(bgr, -1, 1.9, -80);
    cv::cvtColor(bgr, dst, cv::COLOR_BGR2BGRA);
    cv::insertChannel(alpha, dst, 3);
    return toBitmap(env, dst);
}
