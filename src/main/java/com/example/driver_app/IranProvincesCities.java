package com.example.driver_app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Iran's 31 provinces (Persian, alphabetical) with each one's centre first, then its larger cities. */
public final class IranProvincesCities {
    private static final Map<String, List<String>> DATA = new LinkedHashMap<>();

    static {
        DATA.put("آذربایجان شرقی", Arrays.asList("تبریز", "مراغه", "مرند", "میانه", "اهر", "بناب", "سراب"));
        DATA.put("آذربایجان غربی", Arrays.asList("ارومیه", "خوی", "بوکان", "مهاباد", "میاندوآب", "سلماس", "نقده"));
        DATA.put("اردبیل", Arrays.asList("اردبیل", "پارس‌آباد", "مشگین‌شهر", "خلخال", "گرمی", "بیله‌سوار"));
        DATA.put("اصفهان", Arrays.asList("اصفهان", "کاشان", "خمینی‌شهر", "نجف‌آباد", "شاهین‌شهر", "شهرضا", "گلپایگان"));
        DATA.put("البرز", Arrays.asList("کرج", "فردیس", "کمال‌شهر", "نظرآباد", "محمدشهر", "هشتگرد", "اشتهارد"));
        DATA.put("ایلام", Arrays.asList("ایلام", "دهلران", "آبدانان", "مهران", "دره‌شهر", "ایوان"));
        DATA.put("بوشهر", Arrays.asList("بوشهر", "برازجان", "گناوه", "کنگان", "خورموج", "جم", "عسلویه"));
        DATA.put("تهران", Arrays.asList("تهران", "اسلامشهر", "شهریار", "قدس", "ملارد", "ورامین", "پاکدشت", "قرچک"));
        DATA.put("چهارمحال و بختیاری", Arrays.asList("شهرکرد", "بروجن", "فرخ‌شهر", "فارسان", "لردگان", "هفشجان"));
        DATA.put("خراسان جنوبی", Arrays.asList("بیرجند", "قائن", "طبس", "فردوس", "نهبندان", "بشرویه"));
        DATA.put("خراسان رضوی", Arrays.asList("مشهد", "نیشابور", "سبزوار", "تربت حیدریه", "قوچان", "کاشمر", "تربت جام", "گناباد"));
        DATA.put("خراسان شمالی", Arrays.asList("بجنورد", "شیروان", "اسفراین", "جاجرم", "آشخانه", "فاروج"));
        DATA.put("خوزستان", Arrays.asList("اهواز", "دزفول", "آبادان", "بندر ماهشهر", "خرمشهر", "اندیمشک", "بهبهان", "شوشتر"));
        DATA.put("زنجان", Arrays.asList("زنجان", "ابهر", "خرمدره", "قیدار", "هیدج", "ماهنشان"));
        DATA.put("سمنان", Arrays.asList("سمنان", "شاهرود", "دامغان", "گرمسار", "مهدی‌شهر", "ایوانکی"));
        DATA.put("سیستان و بلوچستان", Arrays.asList("زاهدان", "زابل", "چابهار", "ایرانشهر", "سراوان", "خاش", "نیکشهر"));
        DATA.put("فارس", Arrays.asList("شیراز", "مرودشت", "جهرم", "فسا", "کازرون", "لار", "داراب", "آباده"));
        DATA.put("قزوین", Arrays.asList("قزوین", "تاکستان", "الوند", "آبیک", "بوئین‌زهرا", "محمدیه"));
        DATA.put("قم", Arrays.asList("قم", "جعفریه", "قنوات", "کهک", "دستجرد", "سلفچگان"));
        DATA.put("کردستان", Arrays.asList("سنندج", "سقز", "مریوان", "بانه", "قروه", "بیجار", "کامیاران"));
        DATA.put("کرمان", Arrays.asList("کرمان", "سیرجان", "رفسنجان", "جیرفت", "بم", "زرند", "کهنوج"));
        DATA.put("کرمانشاه", Arrays.asList("کرمانشاه", "اسلام‌آباد غرب", "جوانرود", "کنگاور", "هرسین", "سنقر", "پاوه"));
        DATA.put("کهگیلویه و بویراحمد", Arrays.asList("یاسوج", "دوگنبدان", "دهدشت", "لیکک", "سی‌سخت", "چرام"));
        DATA.put("گلستان", Arrays.asList("گرگان", "گنبد کاووس", "علی‌آباد کتول", "بندر ترکمن", "آق‌قلا", "کردکوی", "کلاله"));
        DATA.put("گیلان", Arrays.asList("رشت", "بندر انزلی", "لاهیجان", "لنگرود", "هشتپر", "آستارا", "رودسر"));
        DATA.put("لرستان", Arrays.asList("خرم‌آباد", "بروجرد", "دورود", "کوهدشت", "الیگودرز", "نورآباد", "ازنا"));
        DATA.put("مازندران", Arrays.asList("ساری", "بابل", "آمل", "قائم‌شهر", "بهشهر", "چالوس", "تنکابن", "بابلسر"));
        DATA.put("مرکزی", Arrays.asList("اراک", "ساوه", "خمین", "محلات", "دلیجان", "شازند", "تفرش"));
        DATA.put("هرمزگان", Arrays.asList("بندرعباس", "میناب", "قشم", "بندر لنگه", "کیش", "حاجی‌آباد", "جاسک"));
        DATA.put("همدان", Arrays.asList("همدان", "ملایر", "نهاوند", "تویسرکان", "اسدآباد", "کبودرآهنگ", "بهار"));
        DATA.put("یزد", Arrays.asList("یزد", "میبد", "اردکان", "بافق", "مهریز", "ابرکوه", "تفت"));
    }

    public static List<String> getProvinces() {
        return new ArrayList<>(DATA.keySet());
    }

    public static List<String> getCities(String province) {
        List<String> c = DATA.get(province);
        return c == null ? new ArrayList<String>() : new ArrayList<>(c);
    }
}
