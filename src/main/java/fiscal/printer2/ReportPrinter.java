package fiscal.printer2;

import android.graphics.Point;

import app.print.template.AlignedElement;
import app.print.template.FormattedTextElement;
import app.print.template.PrintElement;
import app.print.template.PrintSection;
import app.print.template.PrintTemplate;
import app.print.template.TemplateContext;
import app.print.template.TemplateException;
import app.print.template.TemplateSource;
import fiscal.text.StringUtils;
import pl.com.galnolix.android.andropos.R;
import service.Bundle2;
import service.Entry;
import service.Executor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fiscal printer document: a report data source printed as a non-fiscal printout of the fiscal
 * printer. The report layout of the data source (res/raw *_report, the PDF export's layouts) is
 * laid out in the printer's characters per line as text lines with @TL/@TR/@TC fields, which the
 * printer fills from the data source (FiscalPrinter.execute).
 */
public class ReportPrinter implements FiscalListener {

	/** The report layout of each data source, by its class name. */
	private static final Map<String, Integer> LAYOUTS = new HashMap<>();

	static {
		LAYOUTS.put("ReceiptReportDataSource", R.raw.receipts_report);
		LAYOUTS.put("InvoiceReportData2", R.raw.invoices_report);
		LAYOUTS.put("SaleReportDocument", R.raw.sale_report);
		LAYOUTS.put("PackagesSalesReportData", R.raw.packages_report);
		LAYOUTS.put("ProductListReportData", R.raw.products_report);
		LAYOUTS.put("InvoiceReportData", R.raw.invoice_correction);
	}

	private final FiscalPrinter printer;
	private final TemplateSource layouts;

	public ReportPrinter(FiscalPrinter printer, TemplateSource layouts) {
		this.printer = printer;
		this.layouts = layouts;
	}

	/** Characters per line of the printout. */
	@Override
	public int getPrinterSettings() {
		return printer.getCharsPerLine();
	}

	@Override
	public void print(TemplateContext data, Executor.Checkable checkable) throws TemplateException {
		Integer layout = LAYOUTS.get(data.getClass().getSimpleName());
		if (layout == null)
			throw new TemplateException("Brak formatu wydruku dla " + data.getClass().getSimpleName());
		printer.execute(toBundle(layouts.getTemplate(layout), getPrinterSettings()), data, checkable);
	}

	/** The layout's sections as text lines of the given width, one line per row of elements. */
	static Bundle2 toBundle(PrintTemplate template, int chars) {
		final List<Entry> entries = new ArrayList<>();
		for (PrintSection section : template.getSections())
			addSection(entries, section, template.getWidth(), chars);
		return new Bundle2() {
			@Override public String[] getNames() { return new String[] { "" }; }
			@Override public Entry[] getEntries() { return entries.toArray(new Entry[0]); }
		};
	}

	private static void addSection(List<Entry> entries, final PrintSection section, int width, int chars) {
		PrintElement[] elements = section.getElements().clone();
		Arrays.sort(elements, (a, b) -> {
			Point pa = (Point) a.getStyle(), pb = (Point) b.getStyle();
			return pa.y != pb.y ? Integer.compare(pa.y, pb.y) : Integer.compare(pa.x, pb.x);
		});
		final List<String> lines = new ArrayList<>();
		StringBuilder line = null;
		int rowY = Integer.MIN_VALUE, pos = 0;
		for (PrintElement element : elements) {
			Point at = (Point) element.getStyle();
			if (element.getTemplate() == PrintElement.ElementType.ftLine) {
				lines.add(StringUtils.padRight("", chars, '-'));
				line = null;
				continue;
			}
			if (!(element instanceof AlignedElement))
				continue;
			if (line == null || at.y != rowY) {
				line = new StringBuilder();
				lines.add("");
				rowY = at.y;
				pos = 0;
			}
			AlignedElement field = (AlignedElement) element;
			int col = Math.max(pos, at.x * chars / width);
			int len = Math.min(Math.max(1, field.getWidth() * chars / width), chars - col);
			if (len <= 0)
				continue;
			String align = field.getAlignment() == AlignedElement.Alignment.Right ? "TR"
					: field.getAlignment() == AlignedElement.Alignment.Center ? "TC" : "TL";
			String value;
			switch (element.getTemplate()) {
			case ftStaticText:
				value = null;
				break;
			case ftDynamicText:
				value = element.getText();
				break;
			case ftCopyName:
				value = "CopyName";
				break;
			case ftPageNo:
			// the page footer is printed once, after the whole printout: its page number is the page count
			case ftPageCount:
				value = "PageNo";
				break;
			default:
				continue;
			}
			for (; pos < col; pos++)
				line.append(' ');
			// one space after a field of more than one character, so that neighbouring columns stay apart
			int text = len > 1 ? len - 1 : len;
			if (value == null)
				line.append(alignText(((FormattedTextElement) element).getFormat(), text, field.getAlignment()));
			else
				line.append('@').append(align).append(',').append(text).append(',').append(value).append('@');
			if (text < len)
				line.append(' ');
			pos += len;
			lines.set(lines.size() - 1, line.toString());
		}
		entries.add(new Entry() {
			@Override public PrintSection.SectionKind getType() { return section.getKind(); }
			@Override public String getName() { return section.getName(); }
			@Override public String[] getValues() { return lines.toArray(new String[0]); }
		});
		if (section.getChildren() != null)
			for (PrintSection child : section.getChildren())
				addSection(entries, child, width, chars);
	}

	/** A fixed text of the layout, cut to the field's width and aligned in it. */
	private static String alignText(String text, int len, AlignedElement.Alignment alignment) {
		String s = text.length() > len ? text.substring(0, len) : text;
		int free = len - s.length();
		int left = alignment == AlignedElement.Alignment.Right ? free
				: alignment == AlignedElement.Alignment.Center ? free - free / 2 : 0;
		return StringUtils.padRight(StringUtils.padRight("", left, ' ') + s, len, ' ');
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public void onBegin(TemplateContext templateContext, Executor.Checkable checkable) {
	}

	@Override
	public void onLine(TemplateContext templateContext, Executor.Checkable checkable) {
	}

	@Override
	public void onTotal(TemplateContext templateContext, Executor.Checkable checkable) {
	}

	@Override
	public void onField(TemplateContext templateContext, Executor.Checkable checkable) {
	}

	@Override
	public void onEnd(TemplateContext templateContext, Executor.Checkable checkable) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void onItem(TemplateContext templateContext, Executor.Checkable checkable) {
	}
}
