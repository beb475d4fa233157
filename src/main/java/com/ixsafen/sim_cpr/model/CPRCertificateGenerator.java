/*
 * Renders a one-page A4 CPR certificate as a PDF and saves it under the app's files directory. The
 * constructor converts millimetre layout constants to PDF points and prepares four text paints.
 * generate then draws on a single page from top to bottom, tracking the current baseline in
 * offsetY: the logo, the title, the name and birthday rows, a bitmap of the supplied result view
 * centered on the page, three centered lines under it, and two columns of issue and renewal text.
 * The finished document is written to the file chosen by createPdfFile and then closed.
 */
package com.ixsafen.sim_cpr.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.view.View;

import com.ixsafen.sim_cpr.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CPRCertificateGenerator {

    private static final int HORIZONTAL_PADDING = 20;
    private static final int VERTICAL_PADDING = 10;
    private static final int IMAGE_VERTICAL_OFFSET = 20;

    private static final int PAGE_WIDTH = 210;
    private static final int PAGE_HEIGHT = 297;

    private static final int LOGO_SIZE = 30;
    private static final int TITLE_SIZE = 15;
    private static final int LABEL_VALUE_SIZE = 7;
    private static final int LABEL_SIZE = 5;
    private static final int INFO_SIZE = 4;

    private Context mContext;
    /**
     * View copied into the page as a bitmap; it must already be laid out, because its width sets
     * the scale in generate.
     */
    private View mResultLayout;
    /**
     * Milliseconds since the epoch, used for the printed issue date and for the date in the file
     * name.
     */
    private long mTestTime;

    private Paint mPaintTitle;
    private Paint mPaintLabel;
    private Paint mPaintLabelValue;
    private Paint mPaintInfo;

    private Typeface mFaceBold;

    private int mPageWidth;
    private int mPageHeight;
    private int mHorizontalPadding;
    private int mVerticalPadding;
    private int mLogoSize;
    private int mTitleSize;
    private int mLabelSize;
    private int mLabelValueSize;
    private int mImageOffset;
    private int mInfoSize;

    public CPRCertificateGenerator(Context context, View actResultLayout, long testTime) {
        mContext = context;
        mResultLayout = actResultLayout;
        mTestTime = testTime;

        // millimetres to PDF points (72 points per inch)
        mPageWidth = (int) (PAGE_WIDTH * 72 / 25.4f);
        // For example, 210 mm gives 210 × 72 / 25.4 = 595.27, truncated to 595 points, and 297 mm
        // gives 841.
        mPageHeight = (int) (PAGE_HEIGHT * 72 / 25.4f);

        // At the constant values the paddings come to 56 and 28 points. The logo is 85 points, the
        // title 42, the label 14, the label value 19, the image offset 56 and the info text 11,
        // all truncated by the int cast.
        mHorizontalPadding = (int) (HORIZONTAL_PADDING * 72 / 25.4f);
        mVerticalPadding = (int) (VERTICAL_PADDING * 72 / 25.4f);

        mLogoSize = (int) (LOGO_SIZE * 72 / 25.4f);
        mTitleSize = (int) (TITLE_SIZE * 72 / 25.4f);
        mLabelSize = (int) (LABEL_SIZE * 72 / 25.4f);
        mLabelValueSize = (int) (LABEL_VALUE_SIZE * 72 / 25.4f);
        mImageOffset = (int) (IMAGE_VERTICAL_OFFSET * 72 / 25.4f);
        mInfoSize = (int) (INFO_SIZE * 72 / 25.4f);

        // Both faces are loaded from the app assets. The bold face is kept in a field because
        // generate reuses it for the dates.
        Typeface face = Typeface.createFromAsset(mContext.getAssets(), "fonts/calibri.ttf");
        mFaceBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/calibri_bold.ttf");

        mPaintTitle = new Paint();
        mPaintTitle.setTextSize(mTitleSize);
        mPaintTitle.setColor(context.getResources().getColor(R.color.colorPrimaryDark));
        // Centered alignment makes the x passed to drawText the middle of the text, which is why
        // the title and info lines are drawn at centerX.
        mPaintTitle.setTextAlign(Paint.Align.CENTER);
        mPaintTitle.setTypeface(mFaceBold);

        mPaintLabel = new Paint();
        mPaintLabel.setTextSize(mLabelSize);
        mPaintLabel.setColor(context.getResources().getColor(R.color.colorPrimaryLight));
        mPaintLabel.setTypeface(face);

        mPaintLabelValue = new Paint();
        mPaintLabelValue.setTextSize(mLabelValueSize);
        mPaintLabelValue.setColor(context.getResources().getColor(R.color.colorPrimaryDark));
        mPaintLabelValue.setTypeface(mFaceBold);

        mPaintInfo = new Paint();
        mPaintInfo.setTextSize(mInfoSize);
        mPaintInfo.setColor(context.getResources().getColor(R.color.colorPrimaryLight));
        mPaintInfo.setTextAlign(Paint.Align.CENTER);
        mPaintInfo.setTypeface(face);
    }

    /**
     * Draws the certificate for the given name and birthday, exactly as passed, and returns the
     * written PDF. It throws IOException if opening or writing the file fails, and the document is
     * closed either way.
     */
    public File generate(String name, String birthday) throws IOException {
        PdfDocument document = new PdfDocument();

        int offsetY = 0;
        // These are the center of the content area after the padding translate: (595 − 2 × 56) / 2
        // = 241.5 across and (841 − 2 × 28) / 2 = 392.5 down.
        float centerX = (mPageWidth - mHorizontalPadding * 2) / 2.0f;
        float centerY = (mPageHeight - mVerticalPadding * 2) / 2.0f;

        PdfDocument.PageInfo pageInfo =
                new PdfDocument.PageInfo.Builder(mPageWidth, mPageHeight, 1).create();

        PdfDocument.Page page = document.startPage(pageInfo);

        Canvas canvas = page.getCanvas();
        // Every later coordinate is relative to the padded top-left corner, which is why the
        // centers above subtract both paddings.
        canvas.translate(mHorizontalPadding, mVerticalPadding);

        // add logo
        canvas.save();
        Bitmap appIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_logo_float);
        // The scale makes the logo exactly mLogoSize (85 points) wide, whatever the bitmap's pixel
        // size. dxIcon then centers that width: 241.5 − 42.5 = 199.
        float scaleIcon = (float) mLogoSize / appIcon.getWidth();
        float dxIcon = ((mPageWidth - mHorizontalPadding * 2) / 2.0f) - (appIcon.getWidth() * scaleIcon / 2);
        canvas.translate(dxIcon, offsetY);
        canvas.scale(scaleIcon, scaleIcon);
        canvas.drawBitmap(appIcon, 0, 0, null);
        // Moves the baseline below the logo's scaled height plus a title-sized gap, so a square
        // logo gives 85 + 42 = 127.
        offsetY += (int) (appIcon.getHeight() * scaleIcon + mTitleSize);

        // Restoring drops the logo's translate and scale, so the text that follows uses plain
        // padded coordinates again.
        canvas.restore();

        // add title
        canvas.save();
        canvas.translate(centerX, offsetY);
        canvas.drawText(mContext.getString(R.string.pdf_cpr_certificate), 0, 0, mPaintTitle);
        // The first row's baseline sits three label heights (42 points) below the title's
        // baseline.
        offsetY += mLabelSize * 3;
        canvas.restore();

        // add user name
        canvas.save();
        // Labels start six label heights (84 points) left of center, at 157.5, and values start
        // one label height left of center, at 227.5. The value column therefore lines up for both
        // rows.
        canvas.translate((centerX) - (mLabelSize * 6), offsetY);
        canvas.drawText(mContext.getString(R.string.pdf_name), 0, 0, mPaintLabel);
        canvas.restore();

        canvas.save();
        canvas.translate((centerX) - (mLabelSize), offsetY);
        canvas.drawText(name, 0, 0, mPaintLabelValue);
        // The birthday row is 28 points lower. offsetY isn't advanced after it, because the text
        // block below is placed from the page center instead.
        offsetY += mLabelSize * 2;
        canvas.restore();

        // add birthday
        canvas.save();
        canvas.translate((centerX) - (mLabelSize * 6), offsetY);
        canvas.drawText(mContext.getString(R.string.pdf_birthday), 0, 0, mPaintLabel);
        canvas.restore();

        canvas.save();
        canvas.translate((centerX) - (mLabelSize), offsetY);
        canvas.drawText(birthday, 0, 0, mPaintLabelValue);
        canvas.restore();

        // add test result
        canvas.save();

        // The target width is the page less five paddings: 595 − 280 = 315 points. wScale maps the
        // view's pixel width onto that, so the view needs a nonzero width here.
        float newWidth = (float) (mPageWidth - mHorizontalPadding * 5);
        float wScale = newWidth / mResultLayout.getWidth();

        // Enabling and building the cache renders the view into the bitmap that getDrawingCache
        // returns.
        mResultLayout.setDrawingCacheEnabled(true);
        mResultLayout.buildDrawingCache();

        Bitmap viewBitmap = mResultLayout.getDrawingCache();

        float scaledW = mResultLayout.getWidth() * wScale;
        float scaledH = mResultLayout.getHeight() * wScale;

        // Centers the scaled view in the padded area. dx = (483 − 315) / 2 = 84, and dy puts the
        // view's middle at centerY.
        float dx = (mPageWidth - (mHorizontalPadding * 2) - scaledW) / 2;
        float dy = (mPageHeight - (mVerticalPadding * 2) - scaledH) / 2;

        canvas.translate(dx, dy);
        canvas.scale(wScale, wScale);
        // The bitmap is drawn after the scale, so its y offset of mImageOffset is in view pixels
        // and lands mImageOffset × wScale points lower on the page.
        canvas.drawBitmap(viewBitmap, 0, mImageOffset, null);
        canvas.restore();

        // add certificate label
        canvas.save();
        String certificateIs = mContext.getString(R.string.pdf_candidate_is_competent);
        // Starts at the scaled view's bottom edge, centerY + scaledH / 2, then adds the unscaled
        // image offset and one info height to get the first line's baseline.
        offsetY = (int) (scaledH / 2 + centerY) + mImageOffset + mInfoSize;
        canvas.translate(centerX, offsetY);
        canvas.drawText(certificateIs, 0, 0, mPaintInfo);
        // Each centered line steps down 1.5 info heights, (int) 16.5 = 16 points. The last line
        // steps 33 points, leaving a gap before the date columns.
        offsetY += (int) (mInfoSize * 1.5);
        canvas.restore();

        canvas.save();
        String accordingToBSL = mContext.getString(R.string.pdf_according_to_BSL_guidelines);
        canvas.translate(centerX, offsetY);
        canvas.drawText(accordingToBSL, 0, 0, mPaintInfo);
        offsetY += (int) (mInfoSize * 1.5);
        canvas.restore();

        canvas.save();
        String samaidUrl = mContext.getString(R.string.pdf_samaid_url);
        canvas.translate(centerX, offsetY);
        canvas.drawText(samaidUrl, 0, 0, mPaintInfo);
        offsetY += mInfoSize * 3;
        canvas.restore();

        // add text to left corner
        canvas.save();
        // Left alignment makes x the start of the text, so x = 0 sits on the left padding. The
        // right column starts at centerX + mImageOffset = 297.5, and the right-column calls below
        // rely on this alignment.
        mPaintInfo.setTextAlign(Paint.Align.LEFT);
        canvas.translate(0, offsetY);
        canvas.drawText(mContext.getString(R.string.pdf_issue_date), 0, 0, mPaintInfo);
        canvas.restore();

        // add text to right corner
        canvas.save();
        canvas.translate(centerX + mImageOffset, offsetY);
        canvas.drawText(mContext.getString(R.string.pdf_renewal_date), 0, 0, mPaintInfo);
        offsetY += (int) (mInfoSize * 1.5);
        canvas.restore();

        // add date to left corner
        canvas.save();

        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
        // Dates are drawn in the bold face while the captions above use the regular one. The
        // pattern uses the device locale, so the month name follows the user's language.
        mPaintInfo.setTypeface(mFaceBold);
        canvas.translate(0, offsetY);
        canvas.drawText(sdf.format(new Date(mTestTime)), 0, 0, mPaintInfo);
        canvas.restore();

        // add date to right corner
        canvas.translate(centerX + mImageOffset, offsetY);
        canvas.drawText(mContext.getString(R.string.pdf_after_months), 0, 0, mPaintInfo);

        // writeTo needs every page to be finished first.
        document.finishPage(page);

        File pdfFile = createPdfFile(name);
        try (FileOutputStream out = new FileOutputStream(pdfFile)) {
            document.writeTo(out);
        } finally {
            document.close();
        }
        return pdfFile;
    }

    /**
     * Builds "<name> SimCPR-certificate <yyyy-MM-dd>.pdf" in the CPR_DATA folder under the files
     * directory, dated from the test time. The same name on the same test day yields the same
     * file, which the stream in generate then overwrites.
     */
    private File createPdfFile(String userName) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String date = sdf.format(new Date(mTestTime));
        String fileName = userName + " " + CPRFileWriter.PDF_FILE_NAME + " " + date + CPRFileWriter.FILE_TYPE_PDF;
        String directory = mContext.getFilesDir().getAbsolutePath() + CPRFileWriter.DIR_CPR_DATA;
        File dirs = new File(directory);
        dirs.mkdirs();
        return new File(dirs, fileName);
    }

    public interface OnCompleteGeneration {
        void onComplete();
    }
}
