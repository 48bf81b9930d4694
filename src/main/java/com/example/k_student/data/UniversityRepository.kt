/*
 * Holds a fixed, in-memory list of University records and answers combined filter-and-text
 * searches over it. Each record carries a display name, a short name, a region, a type and a list
 * of lowercase, unaccented aliases. search narrows the list by region and type, where ALL acts as
 * a wildcard. It then keeps entries whose name, short name or any alias contains the query, after
 * both sides pass through the same accent-stripping normalize step. The list is built once, when
 * the object is first accessed, and this code never changes it; each search returns a new list in
 * declaration order.
 */
package com.example.k_student.data

import java.text.Normalizer

/**
 * Aliases and short names are not unique across entries. "bk" appears for both Bách khoa schools.
 * "fpt", "rmit", "swinburne", "greenwich", "ngoai thuong", "buu chinh", "dai hoc mo", "an ninh"
 * and "canh sat" each appear in one HCM entry and one Hanoi entry, and the short name "TLU" is
 * used twice. A query on such a value returns every entry that carries it, with HCM entries first
 * because they are declared first. Because alias matching is by substring, "gtvt" also matches the
 * "gtvt2" alias, giving three hits.
 */
object UniversityRepository {

    // ── Danh sách trường ─────────────────────────────────────────────────────
    val universities: List<University> = listOf(

        // ══════════════════════════════════════════════════
        // TP.HCM
        // ══════════════════════════════════════════════════

        // Đại học Quốc gia TP.HCM (ĐHQG-HCM)
        University("Đại học Bách khoa - ĐHQG-HCM", "HCMUT", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("bk", "bkhcm", "bach khoa", "dhqg")),
        University("Đại học Khoa học Tự nhiên - ĐHQG-HCM", "HCMUS", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("khtn", "khoa hoc tu nhien", "us", "dhqg")),
        University("Đại học Khoa học Xã hội và Nhân văn - ĐHQG-HCM", "USSH HCM", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("nhan van", "khxhnv", "ussh", "dhqg")),
        University("Đại học Kinh tế - Luật - ĐHQG-HCM", "UEL", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("kinh te luat", "uel", "dhqg")),
        University("Đại học Công nghệ Thông tin - ĐHQG-HCM", "UIT", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("cntt", "uit", "it", "dhqg")),
        University("Đại học Quốc tế - ĐHQG-HCM", "HCMIU", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("iu", "international", "dhqg")),
        University("Đại học An Giang - ĐHQG-HCM", "AGU", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("an giang", "agu")),

        University("Đại học Kinh tế TP.HCM", "UEH", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("kinh te", "ueh")),
        University("Đại học Sư phạm Kỹ thuật TP.HCM", "HCMUTE", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("spkt", "su pham ky thuat", "ute")),
        University("Đại học Sư phạm TP.HCM", "HCMUE", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("su pham", "sp hcm", "ue")),
        University("Đại học Y Dược TP.HCM", "UMP", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("y duoc", "ump", "y")),
        University("Đại học Y khoa Phạm Ngọc Thạch", "PNTU", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("pham ngoc thach", "pnt", "pntu")),
        University("Đại học Luật TP.HCM", "ULAW", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("luat", "ulaw")),
        University("Đại học Tài chính - Marketing", "UFM", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("marketing", "tai chinh marketing", "ufm")),
        University("Đại học Ngân hàng TP.HCM", "HUB", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("ngan hang", "hub", "buh")),
        University("Đại học Nông Lâm TP.HCM", "NLU", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("nong lam", "nlu")),
        University("Đại học Mở TP.HCM", "OU", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("dai hoc mo", "ou", "hcmcou")),
        University("Đại học Sài Gòn", "SGU", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("sai gon", "sgu")),

        // Đại học Công nghiệp / Công Thương
        University("Đại học Công nghiệp TP.HCM", "IUH", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("cong nghiep", "iuh")),
        University("Đại học Công Thương TP.HCM", "HUIT", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("cong thuong", "huit", "cntp")),
        University("Đại học Giao thông Vận tải TP.HCM", "UTH", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("gtvt", "giao thong van tai", "uth")),
        University("Đại học Giao thông Vận tải - Phân hiệu TP.HCM", "UTC2", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("gtvt2", "utc2")),
        University("Đại học Ngoại thương - Cơ sở II TP.HCM", "FTU2", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("ngoai thuong", "ftu", "ftu2")),
        University("Học viện Công nghệ Bưu chính Viễn thông - CS TP.HCM", "PTIT HCM", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("buu chinh", "ptit", "ptithcm")),

        // Kiến trúc / Mỹ thuật / Văn hoá
        University("Đại học Kiến trúc TP.HCM", "UAH", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("kien truc", "uah")),
        University("Đại học Mỹ thuật TP.HCM", "HCMUFA", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("my thuat", "ufa")),
        University("Đại học Văn hóa TP.HCM", "VHS", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("van hoa", "vhs")),
        University("Đại học Thể dục Thể thao TP.HCM", "USH", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("tdtt", "the duc the thao")),

        // Quân đội / Công an / Khác
        University("Học viện Cán bộ TP.HCM", "HCA", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("can bo", "hca")),
        University("Học viện Hàng không Việt Nam", "VAA", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("hang khong", "vaa")),
        University("Đại học Cảnh sát Nhân dân", "T48", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("canh sat", "csnd")),
        University("Đại học An ninh Nhân dân", "T47", UniversityRegion.HCM, UniversityType.PUBLIC, listOf("an ninh", "annd")),

        // Tư thục
        University("Đại học FPT TP.HCM", "FPTU HCM", UniversityRegion.HCM, UniversityType.PRIVATE, listOf("fpt", "fptu")),
        University("Đại học Công nghệ TP.HCM", "HUTECH", UniversityRegion.HCM, UniversityType.PRIVATE, listOf("hutech", "cong nghe hcm")),
        University("Đại học Văn Lang", "VLU", UniversityRegion.HCM, UniversityType.PRIVATE, listOf("van lang", "vlu")),
        University("Đại học Hoa Sen", "HSU", UniversityRegion.HCM, UniversityType.PRIVATE, listOf("hoa sen", "hsu")),
        University("Đại học Kinh tế - Tài chính TP.HCM", "UEF", UniversityRegion.HCM, UniversityType.PRIVATE, listOf("uef", "tai chinh kinh te")),
        University("Đại học Nguyễn Tất Thành", "NTTU", UniversityRegion.HCM, UniversityType.PRIVATE, listOf("nguyen tat thanh", "nttu")),
        University("Đại học Quốc tế Hồng Bàng", "HIU", UniversityRegion.HCM, UniversityType.PRIVATE, listOf("hong bang", "hiu")),
        University("Đại học Ngoại ngữ - Tin học TP.HCM", "HUFLIT", UniversityRegion.HCM, UniversityType.PRIVATE, listOf("huflit", "ngoai ngu tin hoc")),
        University("Đại học Văn Hiến", "VHU", UniversityRegion.HCM, UniversityType.PRIVATE, listOf("van hien", "vhu")),
        University("Đại học Gia Định", "GDU", UniversityRegion.HCM, UniversityType.PRIVATE, listOf("gia dinh", "gdu")),
        University("Đại học Quốc tế Sài Gòn", "SIU", UniversityRegion.HCM, UniversityType.PRIVATE, listOf("siu", "quoc te sai gon")),
        University("Đại học Công nghệ Sài Gòn", "STU", UniversityRegion.HCM, UniversityType.PRIVATE, listOf("stu", "cong nghe sai gon")),
        University("Đại học Quản lý và Công nghệ TP.HCM", "UMT", UniversityRegion.HCM, UniversityType.PRIVATE, listOf("umt", "quan ly cong nghe")),
        University("Đại học Hùng Vương TP.HCM", "HVU", UniversityRegion.HCM, UniversityType.PRIVATE, listOf("hung vuong", "hvu")),

        // Liên kết / Quốc tế tại HCM
        University("Đại học RMIT Việt Nam - CS Nam Sài Gòn", "RMIT Vietnam", UniversityRegion.HCM, UniversityType.INTERNATIONAL, listOf("rmit", "rmit hcm", "royal melbourne")),
        University("Đại học Fulbright Việt Nam", "FUV", UniversityRegion.HCM, UniversityType.INTERNATIONAL, listOf("fulbright", "fuv")),
        University("Đại học Việt Đức", "VGU", UniversityRegion.HCM, UniversityType.INTERNATIONAL, listOf("viet duc", "vgu", "german")),
        University("Swinburne Việt Nam - CS TP.HCM", "Swinburne", UniversityRegion.HCM, UniversityType.INTERNATIONAL, listOf("swinburne", "swinburne hcm")),
        University("Greenwich Việt Nam - CS TP.HCM", "Greenwich", UniversityRegion.HCM, UniversityType.INTERNATIONAL, listOf("greenwich", "greenwich hcm")),

        // ══════════════════════════════════════════════════
        // HÀ NỘI
        // ══════════════════════════════════════════════════

        University("Đại học Bách khoa Hà Nội", "HUST", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("bk", "bkhn", "hust", "bach khoa ha noi")),
        University("Đại học Kinh tế Quốc dân", "NEU", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("ktqd", "kinh te quoc dan", "neu")),
        University("Đại học Ngoại thương", "FTU", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("ngoai thuong", "ftu", "ftuhn")),
        University("Đại học Công nghệ - ĐHQG Hà Nội", "UET", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("uet", "cong nghe", "vnu", "dhqg")),
        University("Đại học Khoa học Tự nhiên - ĐHQG Hà Nội", "HUS", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("hus", "tu nhien", "vnu")),
        University("Đại học Khoa học Xã hội và Nhân văn - ĐHQG Hà Nội", "USSH HN", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("ussh", "nhan van ha noi", "vnu")),
        University("Đại học Kinh tế - ĐHQG Hà Nội", "UEB", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("ueb", "kinh te dhqg", "vnu")),
        University("Đại học Ngoại ngữ - ĐHQG Hà Nội", "ULIS", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("ulis", "ngoai ngu", "vnu")),
        University("Đại học Luật - ĐHQG Hà Nội", "VNU-UL", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("luat dhqg", "vnu ul")),
        University("Trường Quốc tế - ĐHQG Hà Nội", "VNU-IS", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("is vnu", "quoc te dhqg")),

        // Y Dược
        University("Đại học Y Hà Nội", "HMU", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("y ha noi", "hmu", "yhn")),
        University("Đại học Dược Hà Nội", "HUP", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("duoc ha noi", "hup", "duoc")),

        // Sư phạm
        University("Đại học Sư phạm Hà Nội", "HNUE", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("su pham ha noi", "hnue", "sp1")),
        University("Đại học Sư phạm Hà Nội 2", "HPU2", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("su pham 2", "sp2", "hpu2")),

        // Kỹ thuật / Xây dựng / GTVT
        University("Đại học Xây dựng Hà Nội", "HUCE", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("xay dung", "nuce", "huce")),
        University("Đại học Giao thông Vận tải", "UTC", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("gtvt", "giao thong van tai", "utc")),
        University("Đại học Thương mại", "TMU", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("thuong mai", "tmu")),
        University("Học viện Công nghệ Bưu chính Viễn thông", "PTIT", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("buu chinh", "ptit", "ptithn")),
        University("Học viện Tài chính", "AOF", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("tai chinh", "aof", "hvtc")),
        University("Học viện Ngân hàng", "BA", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("ngan hang", "ba", "hvnh")),
        University("Học viện Ngoại giao", "DAV", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("ngoai giao", "dav", "hvng")),
        University("Học viện Báo chí và Tuyên truyền", "AJC", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("bao chi", "ajc", "tuyen truyen")),

        // Luật
        University("Đại học Luật Hà Nội", "HLU", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("luat ha noi", "hlu")),

        // Kỹ thuật khác
        University("Đại học Công nghiệp Hà Nội", "HaUI", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("cong nghiep ha noi", "haui")),
        University("Đại học Thủy lợi", "TLU", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("thuy loi", "tlu", "wru")),
        University("Đại học Mỏ - Địa chất", "HUMG", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("mo dia chat", "humg")),
        University("Đại học Mở Hà Nội", "HOU", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("dai hoc mo", "hou")),
        University("Đại học Hà Nội", "HANU", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("dai hoc ha noi", "hanu")),
        University("Đại học Kiến trúc Hà Nội", "HAU", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("kien truc ha noi", "hau")),
        University("Đại học Mỹ thuật Công nghiệp", "MDH", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("my thuat cong nghiep", "mdh")),
        University("Đại học Điện lực", "EPU", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("dien luc", "epu")),
        University("Học viện Nông nghiệp Việt Nam", "VNUA", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("nong nghiep", "vnua")),
        University("Đại học Tài nguyên và Môi trường Hà Nội", "HUNRE", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("tai nguyen moi truong", "hunre")),
        University("Đại học Công nghệ Giao thông Vận tải", "UTT", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("cngtvt", "utt")),

        // Quân đội / Công an
        University("Học viện Kỹ thuật Quân sự", "MTA", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("ktqs", "mta", "quan su")),
        University("Học viện Quân y", "VMMU", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("quan y", "vmmu")),
        University("Học viện An ninh Nhân dân", "T31", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("an ninh", "t31")),
        University("Học viện Cảnh sát Nhân dân", "T32", UniversityRegion.HANOI, UniversityType.PUBLIC, listOf("canh sat", "t32")),

        // Tư thục Hà Nội
        University("Đại học FPT Hà Nội", "FPTU HN", UniversityRegion.HANOI, UniversityType.PRIVATE, listOf("fpt", "fpt hoa lac", "fptu")),
        University("Đại học Thăng Long", "TLU", UniversityRegion.HANOI, UniversityType.PRIVATE, listOf("thang long", "tlu")),
        University("Đại học Phenikaa", "PKA", UniversityRegion.HANOI, UniversityType.PRIVATE, listOf("phenikaa", "pka")),
        University("Đại học Kinh doanh và Công nghệ Hà Nội", "HUBT", UniversityRegion.HANOI, UniversityType.PRIVATE, listOf("hubt", "kdcn", "kinh doanh cong nghe")),
        University("Đại học Đại Nam", "DNU", UniversityRegion.HANOI, UniversityType.PRIVATE, listOf("dai nam", "dnu")),
        University("Đại học Phương Đông", "PDU", UniversityRegion.HANOI, UniversityType.PRIVATE, listOf("phuong dong", "pdu")),
        University("Đại học CMC", "CMC Uni", UniversityRegion.HANOI, UniversityType.PRIVATE, listOf("cmc", "cmc uni")),
        University("Đại học Thành Đô", "TDD", UniversityRegion.HANOI, UniversityType.PRIVATE, listOf("thanh do", "tdd")),
        University("Đại học Đông Đô", "HDIU", UniversityRegion.HANOI, UniversityType.PRIVATE, listOf("dong do", "hdiu")),
        University("Đại học Tài chính - Ngân hàng Hà Nội", "FBU", UniversityRegion.HANOI, UniversityType.PRIVATE, listOf("fbu", "tai chinh ngan hang")),
        University("Đại học Hòa Bình", "ETU", UniversityRegion.HANOI, UniversityType.PRIVATE, listOf("hoa binh", "etu")),
        University("Đại học Nguyễn Trãi", "NTU", UniversityRegion.HANOI, UniversityType.PRIVATE, listOf("nguyen trai", "ntu")),

        // Liên kết / Quốc tế Hà Nội
        University("Đại học RMIT Việt Nam - CS Hà Nội", "RMIT HN", UniversityRegion.HANOI, UniversityType.INTERNATIONAL, listOf("rmit", "rmit hn", "royal melbourne")),
        University("Đại học Anh Quốc Việt Nam", "BUV", UniversityRegion.HANOI, UniversityType.INTERNATIONAL, listOf("buv", "british university")),
        University("Đại học VinUni", "VinUni", UniversityRegion.HANOI, UniversityType.INTERNATIONAL, listOf("vinuni", "vin uni", "vingroup")),
        University("Đại học Khoa học và Công nghệ Hà Nội", "USTH", UniversityRegion.HANOI, UniversityType.INTERNATIONAL, listOf("usth", "viet phap", "dh viet phap")),
        University("Swinburne Việt Nam - CS Hà Nội", "Swinburne HN", UniversityRegion.HANOI, UniversityType.INTERNATIONAL, listOf("swinburne", "swinburne hn")),
        University("Greenwich Việt Nam - CS Hà Nội", "Greenwich HN", UniversityRegion.HANOI, UniversityType.INTERNATIONAL, listOf("greenwich", "greenwich hn")),
    )

    // ── Hàm search ────────────────────────────────────────────────────────────
    private fun String.normalize(): String {
        // Kotlin's lowercase() with no argument uses the invariant locale, so the result does not
        // depend on the device language. Lowercasing before the marks are stripped means "ĐHQG"
        // and "đhqg" both end up as "dhqg".
        val lower = lowercase()
        // Bỏ dấu cơ bản
        val normalized = Normalizer.normalize(lower, Normalizer.Form.NFD)
        // NFD splits each precomposed Vietnamese letter into its base letter followed by combining
        // marks. This pattern then removes runs of characters from the Combining Diacritical Marks
        // block, leaving only the bare base letters. Worked example: "bách khoa" decomposes into
        // b, a, a combining acute accent, c, h and so on, and after removal becomes "bach khoa". A
        // letter with two marks, such as "ệ", loses both and becomes "e".
        val regex = Regex("\\p{InCombiningDiacriticalMarks}+")
        // đ and Đ carry a stroke rather than a separate mark, so NFD does not decompose them and
        // the regex leaves them in place. These explicit replacements are what turn "đại" into
        // "dai": lowercase gives "đại học", mark removal gives "đai hoc", and this step gives "dai
        // hoc". Without them, a typed query "dai hoc" would not match any name that starts with
        // "Đại học".
        return regex.replace(normalized, "")
            .replace('đ', 'd')
            .replace('Đ', 'D')
    }

    /**
     * region and type default to ALL, so search(query) alone filters by text only, and search("")
     * returns the whole list. Every entry's name, short name and aliases are normalized again on
     * each call, so the work grows with the number of entries and aliases. Matching is substring
     * containment, not whole-word, so short queries hit many entries. For example, "kinh" matches
     * every name or alias that contains it, such as UEH, UEL and NEU.
     */
    fun search(
        query: String,
        region: UniversityRegion = UniversityRegion.ALL,
        type: UniversityType = UniversityType.ALL
    ): List<University> {
        // The query is normalized once, outside the filter lambda. trim removes only leading and
        // trailing whitespace, so "  Bách Khoa " becomes "bach khoa". Inner spacing is kept, so
        // "bach  khoa" with two spaces would not match. A query made only of whitespace becomes
        // empty, and the blank check below treats that as no text filter.
        val q = query.trim().normalize()
        return universities.filter { uni ->
            // Lọc theo khu vực
            val matchRegion = region == UniversityRegion.ALL || uni.region == region
            // Lọc theo loại
            val matchType = type == UniversityType.ALL || uni.type == type
            // Region and type are checked before any text work, so entries outside the filters are
            // rejected without normalizing their strings. After that, a blank query keeps every
            // remaining entry. For example, search("", UniversityRegion.HANOI,
            // UniversityType.PRIVATE) returns the twelve Hanoi private entries, from FPT Hà Nội to
            // Nguyễn Trãi, in list order. Otherwise the three text checks short-circuit from left
            // to right. For "Bách Khoa", the normalized names of HCMUT and HUST both contain "bach
            // khoa", so both are returned, with HCMUT first.
            if (!matchRegion || !matchType) return@filter false
            // Nếu không có query → trả hết (sau khi lọc filter)
            if (q.isBlank()) return@filter true
            // Tìm kiếm theo tên, tên viết tắt, alias
            uni.name.normalize().contains(q) ||
                    uni.shortName.normalize().contains(q) ||
                    uni.aliases.any { it.normalize().contains(q) }
        }
    }


}
